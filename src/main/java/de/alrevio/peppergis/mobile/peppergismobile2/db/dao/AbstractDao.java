/*
 * Provides a reflection-driven SQLite persistence base that every concrete dao extends, opening
 * one shared database whose schema Migration creates and migrates. Writes turn a domain object
 * into ContentValues by reading its public static TABLENAME, COLUMNS and TYPES fields and calling
 * getters whose names are built from the column names. New ids come from a per-table row in a
 * sequence table. Reads build each domain object from a DecoratedCursor positioned on a row.
 * newInstance constructs a dao under a semaphore and wraps the calling thread's uncaught-exception
 * handler, and release closes the database and unwraps that handler again, so each newInstance
 * must be paired with a release on the same thread.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AbstractDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AreaScheduleEntryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AreaSubstitutionRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.CommunicationMessageAttachmentDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.CommunicationMessageDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.CorrectionCommunicationRequestBreakTimeDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.CorrectionCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.DefaultScheduleEntryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.DiseaseCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.EquipmentCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.FormDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HistoryAreaStopDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HistoryAreaStopPartDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HistoryAreaTourCorrectionObjectDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HistoryAreaTourDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HistoryAreaTourGeoTrackingDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HolidayCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.LoanObjectDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.ObjectionDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.ObjectionHistoryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.ObjectionMainCauseDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.ObjectionSubCauseDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.PickupAreaDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.RemainFetchingCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.StatisticDayDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.StatisticMonthDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.StopDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.StopServiceValueDistributionOrderDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.StopServiceValueDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.StopTimeWindowDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TermsAndConditionsDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourCorrectionObjectDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourGeoTrackingDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourPartDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourScheduleEntryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.UsedHolidaysPerYearDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.UserDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.interfaces.FileReferencingDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.interfaces.WithEmbeddedDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.type.BigData;
import de.alrevio.peppergis.mobile.peppergismobile2.log.Logger;
import de.alrevio.peppergis.mobile.peppergismobile2.util.InternalStorageHandler;

import java.io.IOException;
import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.Semaphore;

import org.ralsarix.util.StringUtil;
import org.ralsarix.util.datatypes.Tupel;

/**
 * Subclasses need a constructor taking (Context, boolean), because newInstance looks up exactly
 * that signature by reflection.
 */
public abstract class AbstractDao extends SQLiteOpenHelper implements Dao {

    /**
     * Database file name passed to SQLiteOpenHelper, so every subclass opens the same database.
     */
    private static final String DB_NAME = "peppergis_mobile_2";

    /**
     * SQLiteOpenHelper compares this with the version stored in the database and calls onUpgrade
     * or onDowngrade, so raising it needs Migration steps for every version number in between.
     */
    private static final int DBVERSION = 21;

    /**
     * Table holding one row per domain table name, whose id column is the next id to hand out for
     * that table.
     */
    protected static final String SEQUENCE_TABLENAME = "id_sequences";

    protected static final String SEQUENCE_TABLENAME_COLUMN = "tablename";

    /**
     * Also the primary-key column name in every domain table: saveOrUpdate, delete and get build
     * their where clauses on it, and getContentValues skips it.
     */
    protected static final String SEQUENCE_ID_COLUMN = "id";

    /**
     * One permit with fair ordering: dao construction in newInstance happens one at a time, in
     * arrival order. The permit is held only during construction, not while the dao is in use.
     */
    private static final Semaphore SEMAPHORE = new Semaphore(1, true);

    private static boolean init = false;

    /**
     * Fixed, read-only list of the domain types; adding or removing through it throws
     * UnsupportedOperationException, so new types must be added to this literal.
     */
    public static final List<Class<? extends AbstractDo>> DOMAIN_CLASSES = Collections.unmodifiableList(
            Arrays.asList(AreaScheduleEntryDo.class, AreaSubstitutionRequestDo.class,
                    CommunicationMessageAttachmentDo.class, CommunicationMessageDo.class,
                    CorrectionCommunicationRequestBreakTimeDo.class, CorrectionCommunicationRequestDo.class,
                    DefaultScheduleEntryDo.class, DiseaseCommunicationRequestDo.class, FormDo.class,
                    HistoryAreaStopDo.class, HistoryAreaStopPartDo.class, HistoryAreaTourCorrectionObjectDo.class,
                    HistoryAreaTourDo.class, HistoryAreaTourGeoTrackingDo.class, HolidayCommunicationRequestDo.class,
                    ObjectionDo.class, ObjectionHistoryDo.class, ObjectionMainCauseDo.class, ObjectionSubCauseDo.class,
                    StatisticDayDo.class, StatisticMonthDo.class, StopDo.class, StopServiceValueDo.class,
                    TermsAndConditionsDo.class, StopTimeWindowDo.class, TourCorrectionObjectDo.class, TourDo.class,
                    TourGeoTrackingDo.class, TourPartDo.class, TourScheduleEntryDo.class, UsedHolidaysPerYearDo.class,
                    UserDo.class, StopServiceValueDistributionOrderDo.class, EquipmentCommunicationRequestDo.class,
                    LoanObjectDo.class, PickupAreaDo.class, RemainFetchingCommunicationRequestDo.class));


    /**
     * Connection opened in the constructor, used by every query and write here and closed by
     * release.
     */
    private SQLiteDatabase db;

    /**
     * Kept so query can create an InternalStorageHandler for domain types whose constructor needs
     * one.
     */
    private Context context;

    protected AbstractDao(Context context, boolean readonly) {
        super(context, DB_NAME, null, DBVERSION);
        this.context = context;
        if (init) {
            db = getWritableDatabase();
            Migration.dropAllTables(db);
            onCreate(db);
            db.close();
            init = true;
        }

        // readonly only chooses which SQLiteOpenHelper accessor opens the connection; the write
        // methods of this class do not check it.
        if (readonly) {
            db = getReadableDatabase();
        } else {
            db = getWritableDatabase();
        }
    }

    /**
     * Builds the requested dao through its (Context, boolean) constructor. Any reflective failure,
     * including an exception thrown by the constructor, is rethrown unchecked.
     */
    public static <T extends Dao> T newInstance(Context context, boolean readonly, Class<T> daoClass) {

        Logger.info(AbstractDao.class, context.getClass().getName() + " is trying to acquire an SqlLiteDao ");
        // Waits for the permit even if the thread is interrupted.
        SEMAPHORE.acquireUninterruptibly();
        Logger.info(AbstractDao.class, "Granting dao " + daoClass.getName() + " to " + context.getClass().getName());
        T ret = null;
        try {
            Constructor<T> ctor = daoClass.getDeclaredConstructor(Context.class, boolean.class);
            ret = ctor.newInstance(context, readonly);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException ex) {
            throw new RuntimeException(ex);
        } finally {
            // Released in finally, so a failing constructor does not block every later caller.
            SEMAPHORE.release();
        }

        // The new handler wraps the thread's current one, so a crash on this thread releases the
        // dao before the previous handler runs. Daos opened in a nested way on one thread form a
        // chain that release unwinds one level at a time.
        Thread currentThread = Thread.currentThread();
        currentThread.setUncaughtExceptionHandler(
                new DbConnectionClosingExceptionHandler<>(currentThread.getUncaughtExceptionHandler(), ret, context));
        return ret;

    }

    /**
     * Closes the connection, ignoring any error from close, then puts back the handler that
     * newInstance wrapped. The cast needs the current handler to be the one newInstance installed,
     * so release must run on the creating thread, and nested daos must be released in reverse
     * order of creation.
     */
    @Override
    public final void release() {
        Logger.info(AbstractDao.class, "Releasing SqlLiteDao");
        try {
            db.close();
        } catch (Exception ex) {
            // intentionally left blank
        }
        Thread currentThread = Thread.currentThread();
        currentThread.setUncaughtExceptionHandler(
                ((DbConnectionClosingExceptionHandler) currentThread.getUncaughtExceptionHandler())
                        .getUncaughtExceptionHandler());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            for (int i = oldVersion; i < newVersion; i++) {
                Migration.migrateOneStepUp(db, i + 1);
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);

        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {

            for (int i = oldVersion; i > newVersion; i--) {
                Migration.migrateOneStepDown(db, i - 1);
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);

        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Migration.create(db);
    }

    @Override
    public void saveOrUpdate(AbstractDo domain) {
        Class<?> clazz = domain.getClass();
        String tablename;
        try {
            tablename = (String) clazz.getField("TABLENAME").get(null);
        } catch (SecurityException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
        Long id = domain.getId();
        // Built before any id is assigned; the id column is left out of it, so the insert branch
        // adds the id itself.
        ContentValues cv = getContentValues(domain);
        if (id == null) {
            // The new id is set on the domain before the insert, so the caller's object carries
            // its row id afterwards.
            Long nextId = getNextId(db, tablename);
            domain.setId(nextId);
            cv.put(SEQUENCE_ID_COLUMN, nextId);
            db.insert(tablename, null, cv);
        } else {
            String whereClause = SEQUENCE_ID_COLUMN + " = " + id;
            // When no row has this id, nothing is changed and no row is inserted.
            db.update(tablename, cv, whereClause, null);
        }
    }

    @Override
    public void delete(AbstractDo domain) {
        Class<?> clazz = domain.getClass();
        String tablename;
        try {
            tablename = (String) clazz.getField("TABLENAME").get(null);
        } catch (SecurityException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
        Long id = domain.getId();

        String whereClause = SEQUENCE_ID_COLUMN + " = " + id;
        db.delete(tablename, whereClause, null);

        if (domain instanceof FileReferencingDo) {
            FileReferencingDo fileRefDo = (FileReferencingDo) domain;
            BigData[] bigDatas = fileRefDo.getBigDatas();
            for (BigData bigData : bigDatas) {
                bigData.delete();
            }
        }
    }

    @Override
    public void delete(Collection<? extends AbstractDo> domains) {
        for (AbstractDo domain : domains) {
            delete(domain);
        }
    }

    /**
     * Walks COLUMNS and TYPES in step by index, so both arrays must have the same length and
     * order. For each column other than id it finds the getter and converts its value according to
     * the declared SQL type. For example, a column start_date declared INTEGER whose getter
     * getStartDate returns a Date is stored as its epoch milliseconds.
     */
    private ContentValues getContentValues(AbstractDo domain) {
        Class<?> clazz = domain.getClass();
        try {
            String[] columns = (String[]) clazz.getField("COLUMNS").get(null);
            String[] types = (String[]) clazz.getField("TYPES").get(null);
            // Empty unless the domain references files; then bigDataColumns and getBigDatas are
            // paired by index, so the two arrays must line up.
            Map<String, BigData> bigDataMap = Collections.emptyMap();

            if (domain instanceof FileReferencingDo) {
                bigDataMap = new HashMap<>();
                FileReferencingDo refDo = (FileReferencingDo) domain;
                BigData[] bigDatas = refDo.getBigDatas();
                String[] bigDataColumns = refDo.getBigDataColumns();
                int i = 0;
                for (String column : bigDataColumns)
                    bigDataMap.put(column, bigDatas[i++]);
            }

            // For a WithEmbeddedDo, maps a table column to a pair: the column-style name of the
            // embedded object's property on the domain, and the column-style name of the value
            // inside that embedded object.
            Map<String, Tupel<String, String>> embeddedMap = Collections.emptyMap();
            if (domain instanceof WithEmbeddedDo) {
                WithEmbeddedDo embeddedDo = (WithEmbeddedDo) domain;
                embeddedMap = embeddedDo.getEmbeddedMap();
            }

            ContentValues cv = new ContentValues();
            for (int i = 0; i < columns.length; i++) {
                String column = columns[i];
                if (column.equals(SEQUENCE_ID_COLUMN)) {
                    continue;
                }
                String type = types[i];
                Tupel<Object, Method> getterTupel = getGetterTupel(domain, column, embeddedMap);
                Object obj = getterTupel.getElement1();
                Method m = getterTupel.getElement2();
                Class<?> returnType = m.getReturnType();
                // INTEGER covers Integer, Long and Boolean as they are, a Date as epoch
                // milliseconds, and a reference to another AbstractDo as that object's id. Any
                // other getter return type throws.
                switch (type) {
                    case "INTEGER":
                        if (returnType.equals(Integer.class)) {
                            Integer value = (Integer) m.invoke(obj);
                            if (value == null) {
                                cv.putNull(column);
                            } else {
                                cv.put(column, value);
                            }
                        } else if (returnType.equals(Long.class)) {
                            Long value = (Long) m.invoke(obj);
                            if (value == null) {
                                cv.putNull(column);
                            } else {
                                cv.put(column, value);
                            }
                        } else if (returnType.equals(Boolean.class)) {
                            Boolean value = (Boolean) m.invoke(obj);
                            if (value == null) {
                                cv.putNull(column);
                            } else {
                                cv.put(column, value);
                            }
                        } else if (returnType.equals(Date.class)) {
                            Date value = (Date) m.invoke(obj);
                            if (value == null) {
                                cv.putNull(column);
                            } else {
                                cv.put(column, value.getTime());
                            }
                        } else if (AbstractDo.class.isAssignableFrom(returnType)) {
                            // Reference getters take the Dao as an argument, the form
                            // getGetterTupel falls back to, so this dao is passed in.
                            AbstractDo value = (AbstractDo) m.invoke(obj, this);
                            if (value == null) {
                                cv.putNull(column);
                            } else {
                                cv.put(column, value.getId());
                            }
                        } else {
                            throw new RuntimeException();
                        }
                        break;
                    case "TEXT":
                        // A file-backed column takes precedence over the getter: store() writes
                        // the data, and the returned path is saved. An IOException or a null path
                        // stores NULL.
                        BigData bigData = bigDataMap.get(column);
                        if (bigData != null) {
                            String path = null;
                            try {
                                path = bigData.store();
                            } catch (IOException e) {
                                path = null;
                            }
                            if (path == null) {
                                cv.putNull(column);
                            } else {
                                cv.put(column, path);
                            }
                        } else if (returnType.equals(String.class)) {
                            String value = (String) m.invoke(obj);
                            if (value == null) {
                                cv.putNull(column);
                            } else {
                                cv.put(column, value);
                            }
                        } else if (returnType.isEnum()) {
                            // Enums are stored by constant name, so renaming a constant changes
                            // what is written, while reordering constants does not.
                            Enum value = (Enum) m.invoke(obj);
                            if (value == null) {
                                cv.putNull(column);
                            } else {
                                cv.put(column, value.name());
                            }
                        } else {
                            throw new RuntimeException();
                        }
                        break;
                    // REAL takes Float or Double getters. A null value is written as NULL.
                    case "REAL":
                        if (returnType.equals(Float.class)) {
                            Float value = (Float) m.invoke(obj);
                            if (value == null) {
                                cv.putNull(column);
                            } else {
                                cv.put(column, value);
                            }
                        } else if (returnType.equals(Double.class)) {
                            Double value = (Double) m.invoke(obj);
                            if (value == null) {
                                cv.putNull(column);
                            } else {
                                cv.put(column, value);
                            }
                        }
                        break;
                    default:
                        // A TYPES entry other than INTEGER, TEXT or REAL throws.
                        throw new RuntimeException();
                }
            }
            return cv;
        } catch (SecurityException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Resolves the object and getter for a column. A plain column uses get plus colToProp(column),
     * first without arguments, then with a Dao argument. An embedded column calls the domain's
     * getter for the embedded property, then looks up the inner getter on that object's runtime
     * class. For example, a column mapped to (address, street) calls getAddress(), then
     * getStreet() on its result. The embedded object must be non-null here.
     */
    private Tupel<Object, Method> getGetterTupel(AbstractDo domain, String column,
                                                 Map<String, Tupel<String, String>> embeddedMap)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {

        Class<? extends AbstractDo> c = domain.getClass();
        Tupel<String, String> columnTupel = embeddedMap.get(column);

        Tupel<Object, Method> ret;
        if (columnTupel == null) {
            String getterName = "get" + colToProp(column);
            Method method;
            try {
                method = c.getMethod(getterName);
            } catch (NoSuchMethodException ex) {
                method = c.getMethod(getterName, Dao.class);
            }
            ret = new Tupel<>(domain, method);
        } else {
            String propertyName = colToProp(columnTupel.getElement1());
            String embeddedGetterName = "get" + propertyName;
            Object embeddedDomain = c.getMethod(embeddedGetterName).invoke(domain);
            String embeddedDomainPropertyName = "get" + colToProp(columnTupel.getElement2());
            Method embeddedDomainGetterMehtod = embeddedDomain.getClass().getMethod(embeddedDomainPropertyName);
            ret = new Tupel<>(embeddedDomain, embeddedDomainGetterMehtod);
        }
        return ret;
    }

    /**
     * Splits on underscores, then upper-cases the first character of each part and lower-cases the
     * rest: parent_tour_id becomes ParentTourId, and ID becomes Id. Empty parts are dropped by
     * StringTokenizer, so a__b becomes AB.
     */
    private String colToProp(String col) {
        StringTokenizer tokenizer = new StringTokenizer(col, "_");
        StringBuilder property = new StringBuilder();
        while (tokenizer.hasMoreTokens()) {
            String next = tokenizer.nextToken();
            property.append(Character.toUpperCase(next.charAt(0)));
            property.append(next.substring(1).toLowerCase());
        }
        return property.toString();
    }

    /**
     * The sequence row always holds the next id to hand out. With no row yet, this returns 1 and
     * stores 2. With a stored 7, it returns 7 and stores 8. One dao at a time reads and moves the
     * sequence, so daos used on several threads never hand out the same id.
     */
    private static synchronized long getNextId(SQLiteDatabase db, String tablename) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(SEQUENCE_TABLENAME);
        // The table name is matched as a quoted literal, and only the first matching row is read.
        Cursor cursor = qb.query(db, new String[]{SEQUENCE_ID_COLUMN}, SEQUENCE_TABLENAME_COLUMN + " = '" + tablename + "'", null, null,
                null, null);
        Long currentId = null;
        if (cursor.moveToNext()) {
            currentId = cursor.getLong(0);
        }
        // Closed before the write, so the same connection is not reading and writing the sequence
        // at once.
        cursor.close();
        ContentValues values = new ContentValues();
        values.put(SEQUENCE_TABLENAME_COLUMN, tablename);
        if (currentId == null) {
            currentId = 1l;
            values.put(SEQUENCE_ID_COLUMN, currentId + 1);
            db.insert(SEQUENCE_TABLENAME, null, values);
        } else {
            values.put(SEQUENCE_ID_COLUMN, currentId + 1);
            db.update(SEQUENCE_TABLENAME, values, SEQUENCE_TABLENAME_COLUMN + " = '" + tablename + "'", null);
        }
        return currentId;
    }

    /**
     * Convenience overloads that pass null for any missing ordering or limit.
     */
    protected <T extends AbstractDo> T uniqueResult(Class<T> domainClass, String[] whereClauses) {
        return uniqueResult(domainClass, whereClauses, null);
    }

    protected <T extends AbstractDo> T uniqueResult(Class<T> domainClass, String[] whereClauses, String[] orderByClauses) {
        // A limit of 2 is enough to tell one match from several without reading every row.
        return uniqueResult(domainClass, whereClauses, null, 2);
    }

    /**
     * Returns null for no row and the row itself for exactly one, and throws for more. With a null
     * limit every matching row is read first.
     */
    protected <T extends AbstractDo> T uniqueResult(Class<T> domainClass, String[] whereClauses, String[] orderByClauses, Integer limit) {
        List<T> result = query(domainClass, whereClauses, orderByClauses, limit);
        switch (result.size()) {
            case 0:
                return null;
            case 1:
                return result.iterator().next();
            default:
                throw new RuntimeException("More than 1 row fetched");
        }
    }

    /**
     * Overload chain that fills missing arguments with null, ending in the four-argument query.
     */
    protected <T extends AbstractDo> List<T> query(Class<T> domainClass) {
        return query(domainClass, null);
    }

    protected <T extends AbstractDo> List<T> query(Class<T> domainClass, String[] whereClauses) {
        return query(domainClass, whereClauses, null);
    }

    protected <T extends AbstractDo> List<T> query(Class<T> domainClass, String[] whereClauses, String[] orderByClauses) {
        return query(domainClass, whereClauses, orderByClauses, null);
    }

    /**
     * Selects and groups by only the given columns, returning one Object[] per distinct group with
     * values in the order of groupByClauses. Each value is read with the type returned by a getter
     * declared on the class itself: get plus colToProp(column), or the same name plus Id for
     * reference columns such as tour, which uses getTourId. Any other return type throws.
     */
    protected <T extends AbstractDo, S extends Enum<S>> List<Object[]> queryWithGroup(Class<T> domainClass, String[] whereClauses,
                                                                                      String[] groupByClauses) {
        try {
            Cursor cursor = createCursor(domainClass, whereClauses, null, null, groupByClauses);
            DecoratedCursor decoratedCursor = new DecoratedCursor(cursor);
            Method[] getters = new Method[groupByClauses.length];
            for (int i = 0; i < groupByClauses.length; i++) {
                String getterName = "get" + colToProp(groupByClauses[i]);
                Method getter;
                try {
                    getter = domainClass.getDeclaredMethod(getterName);
                } catch (NoSuchMethodException ex) {
                    getter = domainClass.getDeclaredMethod(getterName + "Id");
                }
                getters[i] = getter;
            }
            List<Object[]> ret = new LinkedList<>();
            // The DecoratedCursor wraps this same cursor, so advancing the cursor also moves the
            // position it reads from.
            while (cursor.moveToNext()) {
                Object[] group = new Object[groupByClauses.length];
                for (int i = 0; i < groupByClauses.length; i++) {
                    Class<?> clazz = getters[i].getReturnType();
                    Object row;
                    String fieldName = groupByClauses[i];
                    if (Boolean.class.equals(clazz)) {
                        row = decoratedCursor.getBoolean(fieldName);
                    } else if (Long.class.equals(clazz)) {
                        row = decoratedCursor.getLong(fieldName);
                    } else if (String.class.equals(clazz)) {
                        row = decoratedCursor.getString(fieldName);
                    } else if (Integer.class.equals(clazz)) {
                        row = decoratedCursor.getInteger(fieldName);
                    } else if (Date.class.equals(clazz)) {
                        row = decoratedCursor.getDate(fieldName);
                    } else if (Double.class.equals(clazz)) {
                        row = decoratedCursor.getDouble(fieldName);
                    } else if (clazz.isEnum()) {
                        row = decoratedCursor.getEnum((Class<S>) clazz, fieldName);
                    } else
                        throw new RuntimeException();
                    group[i] = row;
                }
                ret.add(group);
            }
            cursor.close();
            return ret;
        } catch (SecurityException | IllegalAccessException | NoSuchFieldException | NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds one domain object per row through a public constructor taking a DecoratedCursor.
     * Failing that, it uses one taking a DecoratedCursor and an InternalStorageHandler, and
     * creates a single handler shared by all rows. The constructor reads the cursor's current row,
     * which moveToNext advances.
     */
    protected <T extends AbstractDo> List<T> query(Class<T> domainClass, String[] whereClauses, String[] orderByClauses, Integer limit) {
        try {
            Cursor cursor = createCursor(domainClass, whereClauses, orderByClauses, limit, null);
            DecoratedCursor decoratedCursor = new DecoratedCursor(cursor);
            Constructor<T> ctor;
            InternalStorageHandler storageHandler = null;
            try {
                ctor = domainClass.getConstructor(DecoratedCursor.class);
            } catch (NoSuchMethodException ex) {
                ctor = domainClass.getConstructor(DecoratedCursor.class, InternalStorageHandler.class);
                storageHandler = new InternalStorageHandler(context);
            }
            List<T> ret = new LinkedList<>();
            while (cursor.moveToNext()) {
                T domain;
                if (storageHandler == null) {
                    domain = ctor.newInstance(decoratedCursor);
                } else {
                    domain = ctor.newInstance(decoratedCursor, storageHandler);
                }
                ret.add(domain);
            }
            cursor.close();
            return ret;
        } catch (SecurityException | IllegalAccessException | NoSuchFieldException | NoSuchMethodException | InstantiationException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses all COLUMNS for a normal read, or only the group-by columns when grouping. Where
     * clauses are joined with AND, so {a = 1, b != 0} becomes a = 1 AND b != 0. Order clauses are
     * joined with commas, and the limit goes in as text. An empty where or order array counts as
     * none.
     */
    private <T extends AbstractDo> Cursor createCursor(Class<T> domainClass, String[] whereClauses, String[] orderByClauses,
                                                       Integer limit, String[] groupByClauses) throws IllegalAccessException, NoSuchFieldException {
        String tablename;
        tablename = (String) domainClass.getField("TABLENAME").get(null);
        String[] columns;
        if (groupByClauses == null) {
            columns = (String[]) domainClass.getField("COLUMNS").get(null);
        } else {
            columns = groupByClauses;
        }
        String selection = null;
        if (whereClauses != null && whereClauses.length > 0) {
            selection = StringUtil.implode(whereClauses, " AND ");
        }
        String orderBy = null;
        if (orderByClauses != null && orderByClauses.length > 0) {
            orderBy = StringUtil.implode(orderByClauses, ", ");
        }
        String groupBy = null;
        if (groupByClauses != null) {
            groupBy = StringUtil.implode(groupByClauses, ", ");
        }
        Cursor cursor = db.query(tablename, columns, selection, null, groupBy, null, orderBy,
                limit == null ? null : limit.toString());
        return cursor;
    }

    protected int count(Class<? extends AbstractDo> domainClass) {
        return count(domainClass, null);
    }

    /**
     * count(*) without GROUP BY always yields exactly one row, so the single moveToNext lands on
     * it even for an empty table. The alias c lets the value be found by name.
     */
    protected int count(Class<? extends AbstractDo> domainClass, String[] whereClauses) {
        try {
            String tablename = (String) domainClass.getField("TABLENAME").get(null);
            String selection = null;
            if (whereClauses != null && whereClauses.length > 0) {
                selection = StringUtil.implode(whereClauses, " AND ");
            }
            Cursor cursor = db.query(tablename, new String[]{"count(*) as c"}, selection, null, null, null, null, null);
            cursor.moveToNext();
            int count = cursor.getInt(cursor.getColumnIndex("c"));
            cursor.close();
            return count;
        } catch (SecurityException | IllegalAccessException | NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Gives subclasses the same open connection for statements these helpers do not cover.
     */
    protected SQLiteDatabase getDb() {
        return db;
    }

    @Override
    public <T extends AbstractDo> Collection<T> fetchChildrenByParentIds(Class<T> childrenClass,
                                                                         String parentColumn, Long parentId) {

        // A null parent id returns an empty list without querying.
        if (parentId == null) {
            return Collections.emptyList();
        }
        return fetchChildrenByParentIds(childrenClass, parentColumn, Collections.singletonList(parentId));
    }

    @Override
    public <T extends AbstractDo> Collection<T> fetchChildrenByParentIds(Class<T> childrenClass,
                                                                         String parentColumn, Collection<Long> parentIds) {

        return fetchChildrenByParentIds(childrenClass, parentColumn, parentIds, null);
    }

    @Override
    public <T extends AbstractDo> List<T> fetchChildrenByParentIds(Class<T> childrenClass,
                                                                   String parentColumn, Long parentId, String... orderByColumns) {

        if (parentId == null) {
            return Collections.emptyList();
        }
        return fetchChildrenByParentIds(childrenClass, parentColumn, Collections.singletonList(parentId), orderByColumns);
    }

    @Override
    public <T extends AbstractDo> List<T> fetchChildrenByParentIds(Class<T> childrenClass,
                                                                   String parentColumn, Collection<Long> parentIds,
                                                                   String[] orderByColumns) {

        // An empty id collection returns before building an empty IN list. Otherwise ids 3 and 8
        // give parent_col in (3, 8).
        if (parentIds.isEmpty()) {
            return Collections.emptyList();
        }
        String[] where = new String[]{parentColumn + " in (" + StringUtil.implode(parentIds, ", ") + ")"};
        return query(childrenClass, where, orderByColumns);
    }

    @Override
    public <T extends AbstractDo, S extends AbstractDo> Collection<T> fetchChildren(Class<T> childrenClass,
                                                                                    String parentColumn, Collection<S> parents) {

        return fetchChildren(childrenClass, parentColumn, parents, null);

    }

    @Override
    public <T extends AbstractDo, S extends AbstractDo> List<T> fetchChildren(Class<T> childrenClass,
                                                                              String parentColumn, Collection<S> parents, String[] orderByColumns) {

        Set<Long> parentIds = new HashSet<>();
        Map<Long, S> parentIdToParent = new HashMap<>();
        for (S parent : parents) {
            Long parentId = parent.getId();
            parentIds.add(parentId);
            parentIdToParent.put(parentId, parent);
        }
        List<T> children = fetchChildrenByParentIds(childrenClass, parentColumn, parentIds, orderByColumns);
        Method[] methods = childrenClass.getDeclaredMethods();
        String parentColumnProp = colToProp(parentColumn);
        String parentSetterName = "set" + parentColumnProp;
        String parentIdGetterName = "get" + parentColumnProp + "Id";
        Method parentSetter = null;
        Method parentIdGetter = null;
        for (Method method : methods) {
            String methodName = method.getName();
            if (methodName.equals(parentSetterName)) {
                parentSetter = method;
            } else if (methodName.equals(parentIdGetterName)) {
                parentIdGetter = method;
            }
        }
        try {
            // Each child's stored parent id is looked up in the map, so every child receives the
            // parent instance passed in rather than a freshly loaded copy.
            for (T child : children) {
                Long parentId = (Long) parentIdGetter.invoke(child);
                S parent = parentIdToParent.get(parentId);
                parentSetter.invoke(child, parent);
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }

        return children;
    }

    @Override
    public <T extends AbstractDo> T get(Class<T> clazz, Long id) {
        // A null id produces id = null, which SQL treats as unknown, so no row matches and null is
        // returned.
        String[] whereClauses = new String[]{SEQUENCE_ID_COLUMN + " = " + id};
        List<T> list = query(clazz, whereClauses);
        return list.isEmpty() ? null : list.iterator().next();
    }

    @Override
    public <T extends AbstractDo> Collection<T> fetchAll(Class<T> clazz) {
        // Passes a null order array, so rows come back in whatever order SQLite returns them.
        return fetchAll(clazz, null);
    }

    @Override
    public <T extends AbstractDo> List<T> fetchAll(Class<T> clazz, String... orderByColumns) {
        return query(clazz, null, orderByColumns);
    }

    @Override
    public void deleteAll(Collection<Class<? extends AbstractDo>> doClasses) {
        doClasses.forEach(c -> deleteAll(c));
    }

    @Override
    public void deleteAll(Class<? extends AbstractDo> clazz) {
        try {
            String tableName = (String) clazz.getField("TABLENAME").get(null);
            db.delete(tableName, null, null);
        } catch (SecurityException | NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Booleans are stored as integers, so any non-zero value counts as true and only 0 counts as
     * false.
     */
    protected String isTrue(String col) {
        return col + " != 0";
    }

    protected String isFalse(String col) {
        return col + " = 0";
    }

    @Override
    public <T extends AbstractDo> Collection<T> get(Class<T> clazz, Collection<Long> ids) {
        return get(clazz, ids, null);
    }

    @Override
    public <T extends AbstractDo> List<T> get(Class<T> clazz, Collection<Long> ids, String[] orderByColumns) {
        // A null or empty id collection returns an empty list without querying.
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }
        String[] whereClauses = new String[]{SEQUENCE_ID_COLUMN + " in (" + StringUtil.implode(ids, ", ") + ")"};
        return query(clazz, whereClauses, orderByColumns);
    }

    /**
     * Matches the epoch-millisecond form getContentValues writes for Date columns, so comparisons
     * in where clauses work on the stored numbers.
     */
    protected String dateToParameter(Date value) {
        return Long.toString(value.getTime());
    }

    /**
     * Installed per thread by newInstance so that a thread dying from an uncaught exception still
     * closes its dao's connection.
     */
    private static class DbConnectionClosingExceptionHandler<T extends Dao> implements UncaughtExceptionHandler {

        private UncaughtExceptionHandler uncaughtExceptionHandler;

        private T dao;

        private Context context;

        public DbConnectionClosingExceptionHandler(UncaughtExceptionHandler uncaughtExceptionHandler, T dao, Context context) {
            this.uncaughtExceptionHandler = uncaughtExceptionHandler;
            this.dao = dao;
            this.context = context;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            Logger.info(AbstractDao.class, "Releasing SqlLiteDao from " + context.getClass().getName() + " due to uncaught exception: "
                    + ex.getMessage());
            dao.release();
            if (uncaughtExceptionHandler != null) {
                uncaughtExceptionHandler.uncaughtException(thread, ex);
            }
        }

        /**
         * Read by release to restore the handler that was in place before newInstance.
         */
        public UncaughtExceptionHandler getUncaughtExceptionHandler() {
            return uncaughtExceptionHandler;
        }

    }

}
