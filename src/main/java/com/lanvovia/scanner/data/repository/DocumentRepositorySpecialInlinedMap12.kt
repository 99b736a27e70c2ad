package com.lanvovia.scanner.data.repository

import com.lanvovia.scanner.data.db.DocumentSessionEntity
import com.lanvovia.scanner.data.model.ScanSession

import kotlinx.coroutines.flow.FlowCollector

// Maps each emitted list of session entities to domain sessions before passing it on.
class DocumentRepositorySpecialInlinedMap12(
    private val downstream: FlowCollector<List<ScanSession>>,
    private val repository: DocumentRepository
) : FlowCollector<List<DocumentSessionEntity>> {
    /**
     * Each emitted list is mapped as a whole in its order, and an empty list is passed on as an
     * empty list.
     */
    override suspend fun emit(value: List<DocumentSessionEntity>) {
        downstream.emit(with(repository) { value.map { it.toDomain() } })
    }
}
