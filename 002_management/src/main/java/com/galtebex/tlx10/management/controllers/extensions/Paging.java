/*
 * Turns a JPA query into one Spring Data page. Each default method applies the pageable's offset
 * and size as the first result and max results, runs the query, and wraps the rows with a total
 * that the caller counted separately. The Class overload delegates to the transformer overload,
 * which unwraps to a Hibernate query so that aliased columns fill bean properties.
 */
package com.galtebex.tlx10.management.controllers.extensions;

import jakarta.persistence.Query;

import java.util.List;

import org.hibernate.query.TupleTransformer;
import org.hibernate.transform.AliasToBeanResultTransformer;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

public interface Paging {
    default <T> Page<T> PagedResult(Query query, Pageable pageable, int total, Class<T> returnType){
        return PagedResult(query, pageable, total, new AliasToBeanResultTransformer(returnType));
    }
    
    default <T> Page<T> PagedResult(Query query, Pageable pageable, int total, TupleTransformer<T> transformer){        
        // For page 2 with a size of 20 the offset is 40, narrowed to int before it is set.
        var result = query.setFirstResult((int)pageable.getOffset())
            .setMaxResults(pageable.getPageSize())
            .unwrap(org.hibernate.query.Query.class)
            .setTupleTransformer(transformer)
            .list();

        return new PageImpl<T>(result, pageable, total);
    }   
    
    default <T> Page<T> PagedResult(Query query, Pageable pageable, int total){
        var result = query.setFirstResult((int)pageable.getOffset())
            .setMaxResults(pageable.getPageSize())
            .getResultList();

        return new PageImpl<T>(result, pageable, total);
    }
}
