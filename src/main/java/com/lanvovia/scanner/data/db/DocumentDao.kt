/*
 * Room access to scan sessions and their pages. The two Flow queries re-emit whenever their tables
 * change, while the suspend calls return one snapshot. Both inserts use REPLACE, so a conflicting
 * id swaps out the old row. The cleanup queries read stored image and PDF paths and find sessions
 * that have no pages.
 */
package com.lanvovia.scanner.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface DocumentDao {
    // Sessions
    @Query("SELECT * FROM document_sessions ORDER BY updated_at DESC")
    fun getAllSessions(): Flow<List<DocumentSessionEntity>>

    @Query("SELECT * FROM document_sessions WHERE id = :sessionId")
    suspend fun getSessionById(sessionId: Long): DocumentSessionEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSession(session: DocumentSessionEntity): Long

    @Update
    suspend fun updateSession(session: DocumentSessionEntity)

    /**
     * Writes only folder and updated_at. The caller supplies the timestamp, and because
     * getAllSessions sorts on updated_at, a moved session rises to the top of that list.
     */
    @Query("UPDATE document_sessions SET folder = :newFolder, updated_at = :updatedAt WHERE id = :sessionId")
    suspend fun updateSessionFolder(sessionId: Long, newFolder: String, updatedAt: Long)

    @Delete
    suspend fun deleteSession(session: DocumentSessionEntity)
    
    /**
     * The CASCADE foreign key on document_pages removes this session's pages along with it.
     */
    @Query("DELETE FROM document_sessions WHERE id = :sessionId")
    suspend fun deleteSessionById(sessionId: Long)

    // Pages
    @Query("SELECT * FROM document_pages WHERE sessionId = :sessionId ORDER BY pageIndex ASC")
    fun getPagesForSession(sessionId: Long): Flow<List<DocumentPageEntity>>

    /**
     * Same query as getPagesForSession, but it returns a single list instead of a stream.
     */
    @Query("SELECT * FROM document_pages WHERE sessionId = :sessionId ORDER BY pageIndex ASC")
    suspend fun getPagesListForSession(sessionId: Long): List<DocumentPageEntity>

    @Query("SELECT * FROM document_pages WHERE id = :pageId")
    suspend fun getPageById(pageId: Long): DocumentPageEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPage(page: DocumentPageEntity): Long

    /**
     * The returned row ids follow the order of the input list.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPages(pages: List<DocumentPageEntity>): List<Long>

    @Update
    suspend fun updatePage(page: DocumentPageEntity)

    @Update
    suspend fun updatePages(pages: List<DocumentPageEntity>)

    @Delete
    suspend fun deletePage(page: DocumentPageEntity)

    /**
     * The remaining pages keep their pageIndex values, and page_count on the session is left as it
     * is.
     */
    @Query("DELETE FROM document_pages WHERE id = :pageId")
    suspend fun deletePageById(pageId: Long)

    // Cleanup
    @Query("SELECT pdfExportPath FROM document_sessions WHERE pdfExportPath IS NOT NULL")
    suspend fun getAllPdfExportPaths(): List<String>

    /**
     * Returns one entry per page row across all sessions, with duplicates kept.
     */
    @Query("SELECT rawImagePath FROM document_pages")
    suspend fun getAllRawImagePaths(): List<String>

    @Query("SELECT processedImagePath FROM document_pages")
    suspend fun getAllProcessedImagePaths(): List<String>

    /**
     * Sessions with no page rows. For example, if sessions 1, 2 and 3 exist and pages belong only
     * to 1 and 3, this returns session 2.
     */
    @Query("SELECT * FROM document_sessions WHERE id NOT IN (SELECT DISTINCT sessionId FROM document_pages)")
    suspend fun getEmptySessions(): List<DocumentSessionEntity>
}
