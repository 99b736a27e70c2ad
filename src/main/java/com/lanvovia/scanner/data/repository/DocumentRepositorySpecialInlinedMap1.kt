package com.lanvovia.scanner.data.repository

import com.lanvovia.scanner.data.db.DocumentSessionEntity
import com.lanvovia.scanner.data.model.ScanSession

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Upstream is collected only when this flow is collected, once per collector, and each list is
 * mapped to sessions.
 */
class DocumentRepositorySpecialInlinedMap1(
    private val upstream: Flow<List<DocumentSessionEntity>>,
    private val repository: DocumentRepository
) : Flow<List<ScanSession>> {
    override suspend fun collect(collector: FlowCollector<List<ScanSession>>) {
        upstream.collect(
            DocumentRepositorySpecialInlinedMap12(collector, repository)
        )
    }
}
