/*
 * Builds and changes the schema of an Android SQLite database. migrateOneStepUp and
 * migrateOneStepDown each apply the single step for one version number, so crossing several
 * versions takes one call per version. Most steps use four helpers: addColumn, dropTable,
 * createTable, and dropColumn, which rebuilds a table through a temporary copy. createTable always
 * makes id an INTEGER PRIMARY KEY and appends an untyped change_timestamp column. create and
 * dropAllTables instead read the full schema by reflection from the classes in
 * AbstractDao.DOMAIN_CLASSES, and they also handle an id_sequences table.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AbstractDo;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.ralsarix.util.StringUtil;
import org.ralsarix.util.datatypes.Tupel;

/**
 * Holds only static methods and two constant arrays and keeps no state between calls, so each step
 * acts only on the SQLiteDatabase passed to it.
 */
public class Migration {

	
	/**
	 * version names the schema a step produces, so 16 runs migrateUpTo16. Values outside 2 to 21
	 * match no case and do nothing, and steps 2 to 6 are empty. A step assumes the tables of the
	 * previous version exist; for example, migrateUpTo19 drops three tables without IF EXISTS.
	 */
	public static void migrateOneStepUp(SQLiteDatabase db, int version) {
		switch (version) {
		case 2: migrateUpTo2(db); break;
		case 3: migrateUpTo3(db); break;
		case 4: migrateUpTo4(db); break;
		case 5: migrateUpTo5(db); break;
		case 6: migrateUpTo6(db); break;
		case 7: migrateUpTo7(db); break;
		case 8: migrateUpTo8(db); break;
		case 9: migrateUpTo9(db); break;
		case 10: migrateUpTo10(db); break;
		case 11: migrateUpTo11(db); break;
		case 12: migrateUpTo12(db); break;
		case 13: migrateUpTo13(db); break;
		case 14: migrateUpTo14(db); break;
		case 15: migrateUpTo15(db); break;
		case 16: migrateUpTo16(db); break;
		case 17: migrateUpTo17(db); break;
		case 18: migrateUpTo18(db); break;
		case 19: migrateUpTo19(db); break;
		case 20: migrateUpTo20(db); break;
		case 21: migrateUpTo21(db); break;
		}
	}
	
	/*
	 * holiday_communication_request add column holiday_type
	 */
	private static void migrateUpTo21(SQLiteDatabase db) {
		// ADD COLUMN leaves NULL in every existing row, so the update below, with a null
		// selection, sets holiday_type to PAID on all current rows.
		addColumn("holiday_communication_request", "holiday_type", "TEXT", db);
		
		ContentValues newValues = new ContentValues();
		newValues.put("holiday_type", "PAID");

		db.update("holiday_communication_request", newValues, null, null);
	}

	/*
	 * user add column deliverer_type
	 */
	private static void migrateUpTo20(SQLiteDatabase db) {
		// Existing user rows get NULL for deliverer_type, and no value is filled in.
		addColumn("user", "deliverer_type", "TEXT", db);
	}

	/*
	 * drop table regular_area_parcels
	 * add table remain_fetching_communication_requests
	 * add table equipment_communication_requests
	 */
	private static void migrateUpTo19(SQLiteDatabase db) {
		// All three drops use plain DROP TABLE, so each table must exist at version 18. The rows
		// of the two request tables are lost when they are recreated below.
		dropTable("regular_area_parcels", db);
		dropTable("equipment_communication_requests", db);
		dropTable("remain_fetching_communication_requests", db);
		
		
		// The result has 13 columns: id, the nine request defaults, then area, layer and
		// amount_text. The ten parcel_ columns of version 17 are gone.
		Tupel<String[], String[]> remainFetchingColumns = createRequestColumns(
				new String[]{"area",      "layer",  "amount_text"},
				new String[]{"TEXT",      "TEXT",  "TEXT"});
		createTable("remain_fetching_communication_requests", remainFetchingColumns.getElement1(), remainFetchingColumns.getElement2(), db);
		
		// The equipment table returns to id, defaults, loan_object_id, amount and pickup, which is
		// 13 columns, without the area, name, layer and parcel columns of version 16.
		Tupel<String[], String[]> equipmentCommColums = createRequestColumns(
				new String[]{"loan_object_id", "amount",  "pickup"},
				new String[]{"INTEGER",       "INTEGER",  "INTEGER"});
		createTable("equipment_communication_requests", equipmentCommColums.getElement1(), equipmentCommColums.getElement2(), db);
	}

	/*
	 * change table equipment_communication_requests
	 * set new field pickup
	 * set all to false
	 * add Column amount
	 * loan_objects
	 */
	private static void migrateUpTo18(SQLiteDatabase db) {
		// pickup is appended as the last physical column, after change_timestamp, and holds NULL
		// until the update below.
		addColumn("equipment_communication_requests", "pickup", "INTEGER", db);

		ContentValues newColValues = new ContentValues();
		// Android binds a Boolean as integer 0 or 1, so pickup becomes 0 in every row. The empty
		// argument array matches the absent where clause.
		newColValues.put("pickup", false);

		db.update("equipment_communication_requests", newColValues, null, new String[]{});
		
		
		// loan_objects.amount is likewise added as NULL and then set to 0 for all existing rows.
		addColumn("loan_objects", "amount", "INTEGER", db);

		ContentValues amountToZero = new ContentValues();
		amountToZero.put("amount", 0);

		db.update("loan_objects", amountToZero, null, new String[]{});
		
	}

	/*
	 * add table remain_fetching_communication_requests
	 */
	private static void migrateUpTo17(SQLiteDatabase db) {
		// Drops the version 15 table, which had pickup_from_pick_point, and recreates it empty, so
		// its rows are lost.
		dropTable("remain_fetching_communication_requests", db);
		
		Tupel<String[], String[]> parcelColums = createParcelColumns("parcel");
		
		String[] parcelColumns = parcelColums.getElement1();
		String[] parcelTypes = parcelColums.getElement2();
		
		// The add-ons are area, layer and amount_text, then the ten parcel_ columns from offset 3.
		// After createRequestColumns adds id and the nine defaults, the table has 23 columns, area
		// at index 10.
		String[] newColumns = new String[parcelColumns.length+3];
		newColumns[0] = "area";
		newColumns[1] = "layer";
		newColumns[2] = "amount_text";
		System.arraycopy(parcelColumns, 0, newColumns, 3, parcelColumns.length);

		String[] newTypes = new String[parcelTypes.length+3];
		newTypes[0] = "TEXT";
		newTypes[1] = "TEXT";
		newTypes[2] = "TEXT";
		System.arraycopy(parcelTypes, 0, newTypes, 3, parcelTypes.length);		

		Tupel<String[], String[]> remainFetchingColumns = createRequestColumns(newColumns, newTypes);
		createTable("remain_fetching_communication_requests", remainFetchingColumns.getElement1(), remainFetchingColumns.getElement2(), db);
	}

	
	/*
	 * add table regular_area_parcels
	 * add several columns to user
	 * add table equipment_communication_requests
	 */
	private static void migrateUpTo16(SQLiteDatabase db) {
		Tupel<String[], String[]> parcelColums = createParcelColumns("parcel");
		

		String[] parcelColumns = parcelColums.getElement1();
		String[] parcelTypes = parcelColums.getElement2();
		
		// id goes first because createTable skips index 0 and writes its own id. The 14 columns
		// are id, area, name, layer and the ten parcel_ fields.
		String[] newColumns = new String[parcelColumns.length+4];
		newColumns[0] = "id";
		newColumns[1] = "area";
		newColumns[2] = "name";
		newColumns[3] = "layer";
		System.arraycopy(parcelColumns, 0, newColumns, 4, parcelColumns.length);

		String[] newTypes = new String[parcelTypes.length+4];
		newTypes[0] = "INTEGER";
		newTypes[1] = "TEXT";
		newTypes[2] = "TEXT";	
		newTypes[3] = "TEXT";
		System.arraycopy(parcelTypes, 0, newTypes, 4, parcelTypes.length);		

		
		createTable("regular_area_parcels", newColumns, newTypes, db);
		
		Tupel<String[], String[]> delivererLocationColums = createParcelColumns("deliverer_location");
		
		String[] delovererLocationColumns = delivererLocationColums.getElement1();
		String[] delovererLocationTypes = delivererLocationColums.getElement2();

		// Ten deliverer_location_ columns, such as deliverer_location_lat as REAL, are added to
		// user one ALTER TABLE at a time, with NULL in each existing row.
		for (int i = 0; i < delovererLocationColumns.length; i++) {
			addColumn("user", delovererLocationColumns[i], delovererLocationTypes[i], db);
		}

		// Replaces the version 15 table, losing its rows and its deliver_to_home column.
		dropTable("equipment_communication_requests", db);
		
		Tupel<String[], String[]> equipParcelColums = createParcelColumns("parcel");

		
		String[] equipCommColums = equipParcelColums.getElement1();
		String[] equipMentTypes = equipParcelColums.getElement2();
		
		// Five add-ons come first, then the parcel columns from index 5. After
		// createRequestColumns this gives 10 + 5 + 10 = 25 columns.
		String[] equipCommNewColums = new String[equipCommColums.length+5];
		equipCommNewColums[0] = "loan_object_id";
		equipCommNewColums[1] = "amount";
		equipCommNewColums[2] = "area";
		equipCommNewColums[3] = "name";
		equipCommNewColums[4] = "layer";
		System.arraycopy(equipCommColums, 0, equipCommNewColums, 5, equipCommColums.length);

		String[] equipmentMentNewTypes = new String[equipMentTypes.length+5];
		equipmentMentNewTypes[0] = "INTEGER";
		equipmentMentNewTypes[1] = "INTEGER";
		equipmentMentNewTypes[2] = "TEXT";	
		equipmentMentNewTypes[3] = "TEXT";
		equipmentMentNewTypes[4] = "TEXT";	
		System.arraycopy(equipMentTypes, 0, equipmentMentNewTypes, 5, equipMentTypes.length);
		

		Tupel<String[], String[]> equipmentComunicationColums = createRequestColumns(equipCommNewColums, equipmentMentNewTypes);
		createTable("equipment_communication_requests", equipmentComunicationColums.getElement1(), equipmentComunicationColums.getElement2(), db);
	
		
	}
	
	/*
	 * Add table loan_objects
	 * add table pickup_areas
	 * add table equipment_communication_requests
	 * add table remain_fetching_communication_requests
	 */
	private static void migrateUpTo15(SQLiteDatabase db) {
		// CREATE TABLE is used without IF NOT EXISTS, so none of these four tables may exist at
		// version 14.
		createTable(
				"loan_objects", 
				new String[]{"id", "external_id", "name"}, 
				new String[]{"INTEGER", "INTEGER", "TEXT"}, 
				db);
		
		createTable(
				"pickup_areas", 
				new String[]{"id", "shortcut", "name", "layer", "delivery_round", "date"}, 
				new String[]{"INTEGER", "TEXT", "TEXT", "TEXT", "TEXT", "INTEGER" }, 
				db);
		
		// Add-ons are loan_object_id, amount and deliver_to_home, appended after id and the nine
		// request defaults.
		Tupel<String[], String[]> equipmentCommColums = createRequestColumns(
				new String[]{"loan_object_id", "amount",  "deliver_to_home"},
				new String[]{"INTEGER",       "INTEGER",  "INTEGER"});
		createTable("equipment_communication_requests", equipmentCommColums.getElement1(), equipmentCommColums.getElement2(), db);

		Tupel<String[], String[]> remainFetchingComColums = createRequestColumns(
				new String[]{"area",      "layer",  "pickup_from_pick_point", "amount_text"},
				new String[]{"TEXT",      "TEXT",  "INTEGER",                 "TEXT"});
		createTable("remain_fetching_communication_requests", remainFetchingComColums.getElement1(), remainFetchingComColums.getElement2(), db);
}
	
	/*
	 * add user apk_url
	 */
	private static void migrateUpTo14(SQLiteDatabase db) {
		addColumn("user", "apk_url", "TEXT", db);
	}
	
	
	/*
	 * history_area_tour add column area_name
	 * history_area_tour add column pdf
	 * history_area_stop add column delivery_information
	 */
	private static void migrateUpTo13(SQLiteDatabase db) {
		// Each ADD COLUMN leaves NULL in existing rows, and no values are back-filled.
		addColumn("history_area_tour", "area_name", "TEXT", db);
		addColumn("history_area_tour", "pdf", "TEXT", db);
		addColumn("history_area_stop", "delivery_information", "TEXT", db);
	}
	
	/*
	 * history_area_stop add column vip_type
	 */
	private static void migrateUpTo12(SQLiteDatabase db) {
		addColumn("history_area_stop", "vip_type", "TEXT", db);
	}
	
	/*
	 * new table area_substitution_request
	 */
	private static void migrateUpTo11(SQLiteDatabase db) {
		// id is first, as createTable requires. With change_timestamp appended, the table ends up
		// with ten columns.
		createTable(
				"area_substitution_request", 
				new String[]{"id", "external_id", "date", "layer", "shortcut", "area_name", "delivery_round", "status", "response_status"}, 
				new String[]{"INTEGER", "INTEGER", "INTEGER", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT"}, 
				db);
	}
	
	/*
	 * Add table stop_service_value_distribution_order
	 */
	private static void migrateUpTo10(SQLiteDatabase db) {
		createTable(
				"stop_service_value_distribution_order", 
				new String[]{"id", "distribution_order_id", "order_number", "name", "service_value", "sort_order"}, 
				new String[]{"INTEGER", "INTEGER", "TEXT", "TEXT", "INTEGER", "INTEGER"}, 
				db);
	}
	
	
	/*
	 * Delete table day_time
	 * Add table statistic_day
	 * Add table statistic_month
	 */
	private static void migrateUpTo9(SQLiteDatabase db) {
		// day_time and its rows are removed; nothing is copied into the two statistic tables,
		// which start empty.
		dropTable("day_time", db);
		createTable("statistic_day", new String[]{"id", "day", "work_time", "break_time", "merit", "statistic_month"}, new String[]{"INTEGER", "INTEGER", "INTEGER", "INTEGER", "INTEGER", "INTEGER"}, db);
		createTable("statistic_month", new String[]{"id", "year", "month", "merit"}, new String[]{"INTEGER", "INTEGER", "INTEGER", "INTEGER"}, db);
	}
	
	/*
	 * Drop and recreate table day_time v2
	 */
	private static void migrateUpTo8(SQLiteDatabase db) {
		// Any day_time rows are discarded. The version 8 layout splits the single date column of
		// version 7 into year, month and day.
		dropTable("day_time", db);
		createTable("day_time", new String[]{"id", "year", "month", "day", "work_time", "break_time", "night_surcharge_time_begin", "night_surcharge_time_end"}, new String[]{"INTEGER", "INTEGER", "INTEGER", "INTEGER", "INTEGER", "INTEGER", "INTEGER", "INTEGER"}, db);
	}

	/*
	 * create communication_message_attachment table
	 */
	private static void migrateUpTo7(SQLiteDatabase db) {
		// Links each attachment to a message through the INTEGER column communication_message and
		// stores content as TEXT.
		createTable("communication_message_attachment", new String[]{"id", "name", "content", "type", "communication_message"}, new String[]{"INTEGER", "TEXT", "TEXT", "TEXT", "INTEGER"}, db);
	}
	
	/**
	 * No schema work is needed for version 6, so an upgrade through it changes nothing.
	 */
	private static void migrateUpTo6(SQLiteDatabase db) {
		
	}
	
	
	
	/**
	 * version names the target, so migrateOneStepDown(db, 15) undoes the version 16 step. Rows in
	 * tables that a step drops or recreates are lost. Values outside 1 to 20 do nothing.
	 */
	public static void migrateOneStepDown(SQLiteDatabase db, int version) {
		switch (version) {
		case 1: migrateDownTo1(db); break;
		case 2: migrateDownTo2(db); break;
		case 3: migrateDownTo3(db); break;
		case 4: migrateDownTo4(db); break;
		case 5: migrateDownTo5(db); break;
		case 6: migrateDownTo6(db); break;		
		case 7: migrateDownTo7(db); break;
		case 8: migrateDownTo8(db); break;
		case 9: migrateDownTo9(db); break;
		case 10: migrateDownTo10(db); break;
		case 11: migrateDownTo11(db); break;
		case 12: migrateDownTo12(db); break;
		case 13: migrateDownTo13(db); break;
		case 14: migrateDownTo14(db); break;
		case 15: migrateDownTo15(db); break;
		case 16: migrateDownTo16(db); break;	
		case 17: migrateDownTo17(db); break;
		case 18: migrateDownTo18(db); break;
		case 19: migrateDownTo19(db); break;
		case 20: migrateDownTo20(db); break;
		}
	}

	private static void migrateDownTo20(SQLiteDatabase db) {
		// dropColumn rebuilds the table, and the PAID values go with the column.
		dropColumn("holiday_communication_request", "holiday_type", db);
	}

	private static void migrateDownTo19(SQLiteDatabase db) {
		dropColumn("user", "deliverer_type", db);
	}
	
	/**
	 * Restores the three version 18 tables. regular_area_parcels comes back empty, and the two
	 * request tables are dropped and rebuilt empty with their parcel columns, so their rows are
	 * lost.
	 */
	private static void migrateDownTo18(SQLiteDatabase db) {
		Tupel<String[], String[]> parcelColums = createParcelColumns("parcel");
		
		String[] parcelColumns = parcelColums.getElement1();
		String[] parcelTypes = parcelColums.getElement2();
		
		String[] areaparcelColumns = new String[parcelColumns.length+4];
		areaparcelColumns[0] = "id";
		areaparcelColumns[1] = "area";
		areaparcelColumns[2] = "name";
		areaparcelColumns[3] = "layer";
		System.arraycopy(parcelColumns, 0, areaparcelColumns, 4, parcelColumns.length);

		String[] areaparcelTypes = new String[parcelTypes.length+4];
		areaparcelTypes[0] = "INTEGER";
		areaparcelTypes[1] = "TEXT";
		areaparcelTypes[2] = "TEXT";	
		areaparcelTypes[3] = "TEXT";
		System.arraycopy(parcelTypes, 0, areaparcelTypes, 4, parcelTypes.length);		

		
		createTable("regular_area_parcels", areaparcelColumns, areaparcelTypes, db);
		
	
		dropTable("equipment_communication_requests", db);
		
		Tupel<String[], String[]> equipParcelColums = createParcelColumns("parcel");

		
		String[] equipCommColums = equipParcelColums.getElement1();
		String[] equipMentTypes = equipParcelColums.getElement2();
		
		// pickup sits at index 5 of the add-ons, before the parcel columns, which gives 10 + 6 +
		// 10 = 26 columns.
		String[] equipCommNewColums = new String[equipCommColums.length+6];
		equipCommNewColums[0] = "loan_object_id";
		equipCommNewColums[1] = "amount";
		equipCommNewColums[2] = "area";
		equipCommNewColums[3] = "name";
		equipCommNewColums[4] = "layer";
		equipCommNewColums[5] = "pickup";
		System.arraycopy(equipCommColums, 0, equipCommNewColums, 6, equipCommColums.length);

		String[] equipmentMentNewTypes = new String[equipMentTypes.length+6];
		equipmentMentNewTypes[0] = "INTEGER";
		equipmentMentNewTypes[1] = "INTEGER";
		equipmentMentNewTypes[2] = "TEXT";	
		equipmentMentNewTypes[3] = "TEXT";
		equipmentMentNewTypes[4] = "TEXT";	
		equipmentMentNewTypes[5] = "INTEGER";
		System.arraycopy(equipMentTypes, 0, equipmentMentNewTypes, 6, equipMentTypes.length);
		

		Tupel<String[], String[]> equipmentComunicationColums = createRequestColumns(equipCommNewColums, equipmentMentNewTypes);
		createTable("equipment_communication_requests", equipmentComunicationColums.getElement1(), equipmentComunicationColums.getElement2(), db);
	




		// Rebuilds the same 23-column layout that migrateUpTo17 creates.
		dropTable("remain_fetching_communication_requests", db);
		
		Tupel<String[], String[]> remParcelColums = createParcelColumns("parcel");

		
		String[] remAreaComColums = remParcelColums.getElement1();
		String[] remTypes = remParcelColums.getElement2();
		
		String[] remAreaCommNewColums = new String[remAreaComColums.length+3];
		remAreaCommNewColums[0] = "area";
		remAreaCommNewColums[1] = "layer";
		remAreaCommNewColums[2] = "amount_text";
		System.arraycopy(remAreaComColums, 0, remAreaCommNewColums, 3, remAreaComColums.length);

		String[] remNewTypes = new String[remTypes.length+3];
		remNewTypes[0] = "TEXT";
		remNewTypes[1] = "TEXT";
		remNewTypes[2] = "TEXT";	
		System.arraycopy(remTypes, 0, remNewTypes, 3, remTypes.length);
		

		Tupel<String[], String[]> remComunicationColums = createRequestColumns(remAreaCommNewColums, remNewTypes);
		createTable("remain_fetching_communication_requests", remComunicationColums.getElement1(), remComunicationColums.getElement2(), db);
		
	}
	
	
	
	/**
	 * Each dropColumn call is a separate rebuild of its table.
	 */
	private static void migrateDownTo17(SQLiteDatabase db) {
		dropColumn("equipment_communication_requests", "pickup", db);
		dropColumn("loan_objects", "amount", db);
	}

	private static void migrateDownTo16(SQLiteDatabase db) {
		
		
		// Goes back to the version 15 layout, with pickup_from_pick_point and no parcel columns.
		// Existing rows are discarded.
		dropTable("remain_fetching_communication_requests", db);
		
		Tupel<String[], String[]> remainFetchingComColums = createRequestColumns(
				new String[]{"area",      "layer",  "pickup_from_pick_point", "amount_text"},
				new String[]{"TEXT",      "TEXT",  "INTEGER",                 "TEXT"});
		createTable("remain_fetching_communication_requests", remainFetchingComColums.getElement1(), remainFetchingComColums.getElement2(), db);
		
	}

	private static void migrateDownTo15(SQLiteDatabase db) {
		dropTable("regular_area_parcels", db);
		
		Tupel<String[], String[]> delivererLocationParcelColums = createParcelColumns("deliverer_location");
		
		String[] delivererParcelColumns = delivererLocationParcelColums.getElement1();
		
		// Each call removes one deliverer_location_ column and rebuilds user, so user is rebuilt
		// ten times.
		for (String column : delivererParcelColumns) {
			dropColumn("user", column, db);
		}
		
		Tupel<String[], String[]> equpmentLocationParcelColums = createParcelColumns("parcel");
		
		String[] equipmentParcelColumns = equpmentLocationParcelColums.getElement1();
		
		for (String column : equipmentParcelColumns) {
			dropColumn("equipment_communication_requests", column, db);
		}
		// After the parcel columns, area, name and layer go too, leaving id, the defaults,
		// loan_object_id, amount and change_timestamp. deliver_to_home is then appended after them
		// with NULL in every row.
		dropColumn("equipment_communication_requests", "layer", db);
		dropColumn("equipment_communication_requests", "name", db);
		dropColumn("equipment_communication_requests", "area", db);
		
		addColumn("equipment_communication_requests", "deliver_to_home", "INTEGER", db);
	}

	private static void migrateDownTo14(SQLiteDatabase db) {
		// All four version 15 tables are dropped with their data, and each must exist.
		dropTable("loan_objects", db);
		dropTable("pickup_areas", db);
		dropTable("equipment_communication_requests", db);
		
		dropTable("remain_fetching_communication_requests", db);
		
	}
	
	private static void migrateDownTo13(SQLiteDatabase db) {
		dropColumn("user", "apk_url", db);
	}
	
	private static void migrateDownTo12(SQLiteDatabase db) {
		// Makes three separate rebuilds: two of history_area_tour and one of history_area_stop.
		dropColumn("history_area_tour", "area_name", db);
		dropColumn("history_area_tour", "pdf", db);
		dropColumn("history_area_stop", "delivery_information", db);
	}
	
	private static void migrateDownTo11(SQLiteDatabase db) {
		dropColumn("history_area_stop", "vip_type", db);
	}
	
	private static void migrateDownTo10(SQLiteDatabase db) {
		dropTable("area_substitution_request", db);
	}
	
	
	private static void migrateDownTo9(SQLiteDatabase db) {
		dropTable("stop_service_value_distribution_order", db);
	}
	
	
	
	private static void migrateDownTo8(SQLiteDatabase db) {
		// The statistic tables and their rows are dropped. day_time comes back empty in its
		// version 8 layout, because version 9 removed it.
		dropTable("statistic_month", db);
		dropTable("statistic_day", db);
		
		createTable("day_time", new String[]{"id", "year", "month", "day", "work_time", "break_time", "night_surcharge_time_begin", "night_surcharge_time_end"}, new String[]{"INTEGER", "INTEGER", "INTEGER", "INTEGER", "INTEGER", "INTEGER", "INTEGER", "INTEGER"}, db);
	}

	private static void migrateDownTo7(SQLiteDatabase db) {
		// Version 7 stores one date column instead of year, month and day. Existing day_time rows
		// are discarded, not converted.
		dropTable("day_time", db);
		createTable("day_time", new String[]{"id", "date", "work_time", "break_time", "night_surcharge_time_begin", "night_surcharge_time_end"}, new String[]{"INTEGER", "INTEGER", "INTEGER", "INTEGER", "INTEGER", "INTEGER"}, db);
	}

	private static void migrateDownTo6(SQLiteDatabase db) {
		dropTable("communication_message_attachment", db);
	}
	
	/**
	 * Steps down to versions 1 through 5 make no schema changes.
	 */
	private static void migrateDownTo5(SQLiteDatabase db) {
	}

	private static void migrateDownTo4(SQLiteDatabase db) {
		
	}

	private static void migrateDownTo3(SQLiteDatabase db) {
		
	}

	private static void migrateDownTo2(SQLiteDatabase db) {
		
	}

	private static void migrateDownTo1(SQLiteDatabase db) {		
	}
	

	private static void migrateUpTo2(SQLiteDatabase db) {
		
	}

	private static void migrateUpTo3(SQLiteDatabase db) {
		
	}

	private static void migrateUpTo4(SQLiteDatabase db) {
		
	}

	private static void migrateUpTo5(SQLiteDatabase db) {
		
	}
	
	
	
	/**
	 * Drops each table named by AbstractDao.DOMAIN_CLASSES plus id_sequences, then creates them
	 * again, so all their rows are lost. Tables not named there stay untouched.
	 */
	protected static void recreateDb(SQLiteDatabase db) {
		dropAllTables(db);
		create(db);
	}
	
	/**
	 * Each domain class needs public static TABLENAME, COLUMNS and TYPES fields: getField finds
	 * only public fields, and get(null) reads a static value. A missing or inaccessible field
	 * aborts with RuntimeException, possibly after earlier tables were already created. COLUMNS
	 * must start with id, because createTable skips index 0.
	 */
	protected static void create(SQLiteDatabase db) {
		for (Class<?> clazz : AbstractDao.DOMAIN_CLASSES) {
			String tableName;
			String[] columns;
			String[] types;
			try {
				tableName = (String) clazz.getField("TABLENAME").get(null);
				columns = (String[]) clazz.getField("COLUMNS").get(null);
				types = (String[]) clazz.getField("TYPES").get(null);
			} catch (SecurityException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (NoSuchFieldException e) {
				throw new RuntimeException(e);
			}
			createTable(tableName, columns, types, db);
		}
		// id_sequences is built by its own method because it has neither the id primary key nor
		// the change_timestamp column that createTable adds.
		createSequenceTable(db);
	}
	
	/**
	 * Nine columns shared by the request tables that createRequestColumns builds, placed right
	 * after id. REQUEST_DEFAULT_TYPES must keep the same length and order.
	 */
	private static final String[] REQUEST_DEFAULT_COLUMNS = new String[]{"date", "comment", "status", "request_date", "external_id", "response_date", "response_user_name", "response_comment", "is_comment_html"};
	private static final String[] REQUEST_DEFAULT_TYPES = new String[]{"INTEGER", "TEXT", "TEXT", "INTEGER", "INTEGER", "INTEGER", "TEXT", "TEXT", "INTEGER"};
	
	
	/**
	 * Returns id, the nine defaults, then the add-ons. For add-ons {area, layer, amount_text},
	 * that is 13 names with area at index 10. addOnTypes must pair one to one with addOnColumns,
	 * because createTable reads types by the same index.
	 */
	private static Tupel<String[], String[]> createRequestColumns(String[] addOnColumns, String[] addOnTypes) {
		String[] columns = REQUEST_DEFAULT_COLUMNS;
		String[] newColumns = new String[columns.length+1+addOnColumns.length];
		
		String[] types = REQUEST_DEFAULT_TYPES;
		String[] newTypes = new String[types.length+1+addOnTypes.length];
		
		newColumns[0] = "id";
		newTypes[0] = "INTEGER";
		
		System.arraycopy(columns, 0, newColumns, 1, columns.length);
		System.arraycopy(types, 0, newTypes, 1, types.length);
		
		System.arraycopy(addOnColumns, 0, newColumns, columns.length+1, addOnColumns.length);
		System.arraycopy(addOnTypes, 0, newTypes, types.length+1, addOnTypes.length);
		
		return new Tupel<String[], String[]>(newColumns, newTypes);
	}
	
	/**
	 * Returns ten address columns named prefix_field, for example parcel_lat. lat and lon are
	 * REAL, external_id is INTEGER and the rest are TEXT. Because a prefix always yields the same
	 * names, down steps can rebuild the list to drop exactly the columns an up step added.
	 */
	private static Tupel<String[], String[]> createParcelColumns(String prefix) {
		String[] newColumns = new String[]{
				createPrefixColumnName(prefix, "country"),
				createPrefixColumnName(prefix, "postcode"),
				createPrefixColumnName(prefix, "city"),
				createPrefixColumnName(prefix, "district"), 
				createPrefixColumnName(prefix, "street"),
				createPrefixColumnName(prefix, "house_number"),
				createPrefixColumnName(prefix, "house_number_extension"),
				createPrefixColumnName(prefix, "lat"),
				createPrefixColumnName(prefix, "lon"),
				createPrefixColumnName(prefix, "external_id")				
		};
		
		String[] newTypes = new String[]{"TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "REAL", "REAL", "INTEGER"};
		
		return new Tupel<String[], String[]>(newColumns, newTypes);
	}
	
	/**
	 * createPrefixColumnName("deliverer_location", "city") gives deliverer_location_city.
	 */
	private static String createPrefixColumnName(String prefix, String columnName) {
		return prefix+"_"+columnName;
	}
	
	
	/**
	 * Produces CREATE TABLE id_sequences (tablename TEXT, id INTEGER), which fails if the table
	 * exists. There is no primary key, so the database does not keep tablename values unique.
	 */
	private static void createSequenceTable(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ");
		sb.append("id_sequences");
		sb.append(" (");
		sb.append("tablename");
		sb.append(" ");
		sb.append("TEXT");
		sb.append(", ");
		sb.append("id");
		sb.append(" INTEGER");
		sb.append(")");
		
		db.execSQL(sb.toString());
	}
	
	/**
	 * Emits CREATE TABLE name (id INTEGER PRIMARY KEY ASC, col type, ..., change_timestamp). In
	 * SQLite an INTEGER PRIMARY KEY column is the rowid, so an insert without an id gets one
	 * assigned. columns[0] and types[0] are ignored, and change_timestamp has no declared type.
	 * Example: {id, year, merit} with INTEGER types gives (id INTEGER PRIMARY KEY ASC, year
	 * INTEGER, merit INTEGER, change_timestamp).
	 */
	private static void createTable(String tablename, String[] columns, String[] types, SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ");
		sb.append(tablename);
		sb.append(" (");
		sb.append("id");
		sb.append(" INTEGER PRIMARY KEY");
		sb.append(" ASC");
		
		List<String> columnTypes = new ArrayList<String>(columns.length);
		//Wir lassen die ID hier weg, weil wir die soeben erzeugt haben
		for (int i = 1; i < columns.length; i++) {
			columnTypes.add(columns[i]+" "+types[i]);
		}
		sb.append(", ");
		sb.append(StringUtil.implode(columnTypes, ", "));
		
		//Wir fuegen das Timestamp-Feld natuerlich hier ein
		sb.append(", ");
		sb.append("change_timestamp");
		sb.append(")");
		
		db.execSQL(sb.toString());
	}
	
	/**
	 * Uses DROP TABLE IF EXISTS, so a missing table is skipped, unlike dropTable. The reflective
	 * TABLENAME lookup throws RuntimeException for a class without that field.
	 */
	protected static void dropAllTables(SQLiteDatabase db) {
		for (Class<?> clazz : AbstractDao.DOMAIN_CLASSES) {
			String tableName;
			try {
				tableName = (String) clazz.getField("TABLENAME").get(null);
			} catch (SecurityException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (NoSuchFieldException e) {
				throw new RuntimeException(e);
			}
			
			db.execSQL("DROP TABLE IF EXISTS "+tableName);
			
		}
		//entferne die SequenzTabelle
		db.execSQL("DROP TABLE IF EXISTS id_sequences");
	}
	
	
	/**
	 * Rebuilds a table to exactly the layout its domain class declares. It renames the table with
	 * the _______TEMP suffix, creates the new table, copies rows across and drops the copy.
	 */
	@SuppressWarnings("unused")
	private static void dropToCurrentColumns(Class<? extends AbstractDo> clazz, SQLiteDatabase db) {
		String tableName;
		String[] columns;
		String[] types;
		try {
			tableName = (String) clazz.getField("TABLENAME").get(null);
			columns = (String[]) clazz.getField("COLUMNS").get(null);
			types = (String[]) clazz.getField("TYPES").get(null);
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}	
		
		String tempTablename = tableName+"_______TEMP";
		db.execSQL("ALTER TABLE "+tableName+" RENAME TO "+tempTablename);
		
		createTable(tableName, columns, types, db);
		
		// Only the names in COLUMNS are copied, so each must already exist in the old table. Old
		// columns not listed are discarded with the temporary table.
		String implodedColumns = StringUtil.implode(columns, ", ");
		db.execSQL("INSERT INTO "+tableName+" ("+implodedColumns+") SELECT "+implodedColumns+" FROM "+tempTablename+";");
		
		db.execSQL("DROP TABLE "+tempTablename+";");

		
		
	}
	
	/**
	 * Does the same rebuild as dropToCurrentColumns, except that the copy reads oldColumnName
	 * wherever the new layout names newColumnName.
	 */
	@SuppressWarnings("unused")
	private static void renameColumn(Class<? extends AbstractDo> clazz, String oldColumnName, String newColumnName, SQLiteDatabase db) {
		String tableName;
		String[] columns;
		String[] types;
		try {
			tableName = (String) clazz.getField("TABLENAME").get(null);
			columns = (String[]) clazz.getField("COLUMNS").get(null);
			types = (String[]) clazz.getField("TYPES").get(null);
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}	
		
		String tempTablename = tableName+"_______TEMP";
		db.execSQL("ALTER TABLE "+tableName+" RENAME TO "+tempTablename);
		
		createTable(tableName, columns, types, db);
		
		String implodedColumns = StringUtil.implode(columns, ", ");
		// Example: COLUMNS {id, name, street} with old name str and new name street selects id,
		// name, str from the temporary table into id, name, street.
		String[] oldColumns = new String[columns.length];
		for (int i = 0; i < columns.length; i++) {
			String column = columns[i];
			if (newColumnName.equals(column)) {
				column = oldColumnName;
			}
			oldColumns[i] = column;
		}
		
		String oldImplodedColumns = StringUtil.implode(oldColumns, ", ");
		
		db.execSQL("INSERT INTO "+tableName+" ("+implodedColumns+") SELECT "+oldImplodedColumns+" FROM "+tempTablename+";");
		
		db.execSQL("DROP TABLE "+tempTablename+";");

		
		
	}
	
	/* Convenience-Methoden */
	
	private static void dropTable(String tablename, SQLiteDatabase db) {
		// Plain DROP TABLE throws SQLException when the table is missing, so callers drop only
		// tables that the previous version has.
		db.execSQL("DROP TABLE "+tablename+";");
	}
	
	private static void addColumn(String tablename, String col, String type, SQLiteDatabase db) {
		// SQLite appends the column at the end and leaves it NULL in every existing row. Table,
		// column and type are pasted into the SQL unquoted.
		db.execSQL("ALTER TABLE "+tablename+" ADD COLUMN "+col+" "+type+";");
	}
	
	private static void dropColumn(String tablename, String col, SQLiteDatabase db) {
		// Wraps the single name so that the array overload removes exactly one column.
		dropColumn(tablename, new String[]{col}, db);
	}
	
	/**
	 * Removes a column by rebuilding the table. It reads the current names and per-value types
	 * from the first row, renames the table with the _______TEMP suffix, creates it again without
	 * the dropped column and copies the rows back. Types come from stored values, not from
	 * declarations.
	 */
	private static void dropColumn(String tablename, String[] cols, SQLiteDatabase db) {
		// Counts rows first, because an empty table has no row to read value types from.
		Cursor cursor = db.rawQuery("SELECT count(*) FROM "+tablename, null);
		cursor.moveToNext();
		
		int rows = cursor.getInt(0);
		cursor.close();
		
		//Stelle sicher, dass es mindestens eine Row gibt
		boolean inserted = false;		
		if (rows == 0) {
			ContentValues values = new ContentValues();
			// The placeholder sets only id to 0. On an empty table every other column therefore
			// reads as NULL and loses its declared type in the rebuilt table.
			values.put("id", 0);
			db.insert(tablename, "", values);
			inserted = true;
		}

		
		cursor = db.rawQuery("SELECT * FROM "+tablename, null);

		// getColumnNames gives the physical order, which includes change_timestamp and any columns
		// that addColumn appended after it.
		String[] columns = cursor.getColumnNames();
		
		String[] types = new String[columns.length];
		
		cursor.moveToNext();
		// Each column must hold NULL, an integer, real or text value in the first row. NULL gives
		// no declared type. Any other cursor type, such as BLOB, throws.
		for (int i = 0; i < columns.length; i++) {
			String type;
			switch (cursor.getType(i)) {
			case Cursor.FIELD_TYPE_INTEGER:
				type = "INTEGER";
			break;
			case Cursor.FIELD_TYPE_FLOAT:
				type = "REAL";
			break;
			case Cursor.FIELD_TYPE_STRING:
				type = "TEXT";
			break;
			case Cursor.FIELD_TYPE_NULL:
				type = "";
			break;
			default:
				cursor.close();
				throw new RuntimeException();

			}
			types[i] = type;
		}
		
		cursor.close();
		
		// If none of the names exist, the table is not rebuilt.
		boolean containsCol = false;
		for (String col : cols) {
			if (ArrayUtils.contains(columns, col)) {
				containsCol = true;
				break;
			}
		}
		
		if (containsCol) {
			// The arrays are one shorter than the old layout, sized for the single removed column
			// that dropColumn(String) supplies. drop counts removed names so later columns shift
			// left: dropping a from {id, a, b, change_timestamp} gives {id, b, change_timestamp}.
			String[] newColumns = new String[columns.length-1];
			String[] newTypes = new String[columns.length-1];
			int drop = 0;
			for (int i = 0; i < columns.length; i++) {
				String column = columns[i];
				if (ArrayUtils.contains(cols, column)) {
					drop++;
				} else {
					newColumns[i-drop] = columns[i];
					newTypes[i-drop] = types[i];
				}
			}
			
			String tempTablename = tablename+"_______TEMP";
			db.execSQL("ALTER TABLE "+tablename+" RENAME TO "+tempTablename);
			
			// createTable appends change_timestamp itself, so it is removed from the layout passed
			// in to avoid declaring it twice. It stays in newColumns, so the copy below keeps its
			// values. createTable skips index 0, which relies on id being the first physical
			// column.
			int ts = ArrayUtils.indexOf(newColumns, "change_timestamp");
			createTable(tablename, ts < 0 ? newColumns : (String[]) ArrayUtils.remove(newColumns, ts), ts < 0 ? newTypes : (String[]) ArrayUtils.remove(newTypes, ts), db);
			
			// When the table was empty, the temporary table holds only the placeholder row.
			// Nothing is copied, and the rebuilt table stays empty.
			if (!inserted) {
				String implodedColumns = StringUtil.implode(newColumns, ", ");
				db.execSQL("INSERT INTO "+tablename+" ("+implodedColumns+") SELECT "+implodedColumns+" FROM "+tempTablename+";");
			}			
			db.execSQL("DROP TABLE "+tempTablename+";");
		}	
	}

}
