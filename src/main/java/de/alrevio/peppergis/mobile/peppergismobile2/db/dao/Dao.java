/*
 * Defines the generic persistence contract that every DAO in this package extends: loading
 * entities by id, by a parent reference column or all at once, with optional order-by columns,
 * plus saving, deleting and releasing. Overloads that take order columns return a List; the others
 * return a plain Collection.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.dao;

import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AbstractDo;

import java.util.Collection;
import java.util.List;

public interface Dao {

    <T extends AbstractDo, S extends AbstractDo> Collection<T> fetchChildren(Class<T> pEntityClass, String pReferenceColumn, Collection<S> pParents);

    <T extends AbstractDo, S extends AbstractDo> List<T> fetchChildren(Class<T> pEntityClass, String pReferenceColumn, Collection<S> pParents, String[] pOrderByColumns);

    <T extends AbstractDo> Collection<T> fetchChildrenByParentIds(Class<T> pEntityClass, String pReferenceColumn, Long pParentId);

    <T extends AbstractDo> Collection<T> fetchChildrenByParentIds(Class<T> pEntityClass, String pReferenceColumn, Collection<Long> pParentIds);

    <T extends AbstractDo> List<T> fetchChildrenByParentIds(Class<T> pEntityClass, String pReferenceColumn, Long pParentId, String... pOrderByColumns);

    <T extends AbstractDo> List<T> fetchChildrenByParentIds(Class<T> pEntityClass, String pReferenceColumn, Collection<Long> pParentIds, String[] pOrderByColumns);

    void saveOrUpdate(AbstractDo pEntity);

    /**
     * Takes several entity classes so their rows can be cleared in one call; the next overload
     * handles a single class.
     */
    void deleteAll(Collection<Class<? extends AbstractDo>> pClasses);

    void deleteAll(Class<? extends AbstractDo> pClass);

    <T extends AbstractDo> T get(Class<T> pEntityClass, Long pId);

    <T extends AbstractDo> Collection<T> get(Class<T> pEntityClass, Collection<Long> pIds);

    <T extends AbstractDo> List<T> get(Class<T> pEntityClass, Collection<Long> pIds, String[] pOrderColumns);

    void release();

    void delete(AbstractDo pEntity);

    /**
     * Collection counterpart of delete(AbstractDo) above; the elements may be of different entity
     * types.
     */
    void delete(Collection<? extends AbstractDo> pEntities);

    <T extends AbstractDo> List<T> fetchAll(Class<T> pEntityClass, String... pOrderByFields);

    <T extends AbstractDo> Collection<T> fetchAll(Class<T> pEntityClass);
}
