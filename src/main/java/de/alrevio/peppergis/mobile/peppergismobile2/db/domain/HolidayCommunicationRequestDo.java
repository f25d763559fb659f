/*
 * Stores a holiday request: the from/till-date communication request of the base class plus one
 * HolidayType. The static block copies the base COLUMNS_STUB and TYPES_STUB and appends
 * holiday_type as a TEXT column at the last index, so names and types stay paired by position. The
 * value constructor passes every shared field to the base class. The cursor constructor lets the
 * base class read its columns before reading the holiday type.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;
import de.alrevio.peppergis.mobile.peppergismobile2.util.CommunicationRequestStatus;
import de.alrevio.peppergis.mobile.peppergismobile2.util.HolidayType;
import de.alrevio.peppergis.mobile.peppergismobile2.util.InternalStorageHandler;

import java.util.Date;

public final class HolidayCommunicationRequestDo extends AbstractFromTillDateCommunicationRequestDo {

	public static final String TABLENAME = "holiday_communication_request";

	public static final String COL_HOLIDAY_TYPE = "holiday_type";

	public static final String COLUMNS[];
	public static final String TYPES[];

	static {
		COLUMNS = new String[AbstractFromTillDateCommunicationRequestDo.COLUMNS_STUB.length + 1];
		System.arraycopy(AbstractFromTillDateCommunicationRequestDo.COLUMNS_STUB, 0, COLUMNS, 0, AbstractFromTillDateCommunicationRequestDo.COLUMNS_STUB.length);
		COLUMNS[AbstractFromTillDateCommunicationRequestDo.COLUMNS_STUB.length] = COL_HOLIDAY_TYPE;

		TYPES = new String[AbstractFromTillDateCommunicationRequestDo.TYPES_STUB.length + 1];
		System.arraycopy(AbstractFromTillDateCommunicationRequestDo.TYPES_STUB, 0, TYPES, 0, AbstractFromTillDateCommunicationRequestDo.TYPES_STUB.length);
		TYPES[AbstractFromTillDateCommunicationRequestDo.TYPES_STUB.length] = "TEXT";
	}

	private HolidayType holidayType;

	public HolidayCommunicationRequestDo(InternalStorageHandler internalStorageHandler, Date dateCreated, String comment, CommunicationRequestStatus status,
			Date requestDate, String externalId, Date responseDate, String responseUserName, String responseComment, Boolean isResponseCommentHtml, 
			Date tillDate, HolidayType holidayType) {
		// Every shared value, including tillDate, goes to the base class; this class itself stores
		// only holidayType.
		super(internalStorageHandler, dateCreated, comment, status, requestDate, externalId, responseDate, responseUserName, responseComment, isResponseCommentHtml, tillDate);
		this.holidayType = holidayType;
	}

	public HolidayCommunicationRequestDo(DecoratedCursor cursor, InternalStorageHandler internalStorageHandler) {
		super(cursor, internalStorageHandler);
		// getEnum turns the text stored in holiday_type back into a HolidayType constant.
		holidayType = cursor.getEnum(HolidayType.class, COL_HOLIDAY_TYPE);
	}

	public void setHolidayType(HolidayType holidayType) {
		this.holidayType = holidayType;
	}

	public HolidayType getHolidayType() {
		return holidayType;
	}
}
