/*
 * Checks that PagedResult sets the page's offset and size on a JPA Query and wraps the returned
 * rows together with the total the caller passes in.
 */
package com.galtebex.tlx10.management.controllers.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import jakarta.persistence.Query;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

class PagingTest {

    @Test
    void cutsThePageFromTheQueryAndKeepsTheGivenTotal() {
        Query query = mock(Query.class);
        // Page 2 with size 5 gives an offset of 2 × 5 = 10.
        when(query.setFirstResult(10)).thenReturn(query);
        when(query.setMaxResults(5)).thenReturn(query);
        when(query.getResultList()).thenReturn(List.of("k", "l"));

        // An empty anonymous subclass is enough to call PagedResult.
        Page<String> page = new Paging() { }.PagedResult(query, PageRequest.of(2, 5), 12);

        verify(query).setFirstResult(10);
        verify(query).setMaxResults(5);
        assertEquals(List.of("k", "l"), page.getContent());
        assertEquals(12, page.getTotalElements());
        // 12 elements with 5 per page gives 3 pages, the last one partly filled.
        assertEquals(3, page.getTotalPages());
    }
}
