/*
 * Maps a row of the loan_objects table holding an external id, a name and an amount, with COLUMNS
 * and TYPES paired by index starting at the id column. One constructor builds the object from
 * values; the other reads the three columns from a DecoratedCursor after AbstractDo has read its
 * part.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;

public class LoanObjectDo extends AbstractDo
{
	public static final String TABLENAME = "loan_objects";
	
	public static final String COL_EXTERNAL_ID = "external_id";
	
	public static final String COL_NAME = "name";
	
	public static final String COL_AMOUNT = "amount";
	
	public static final String[] COLUMNS = new String[] 
	{
		"id",		
		COL_EXTERNAL_ID,
		COL_NAME,
		COL_AMOUNT
	};

	public static final String[] TYPES = new String[] 
	{
		"INTEGER",		
		"INTEGER",
		"TEXT",
		"INTEGER"
	};
	
	private Long externalId;
	
	private String name;
	
	private Integer amount;

	public LoanObjectDo(Long externalId, String name, Integer amount)
	{
		super();
		this.externalId = externalId;
		this.name = name;
		this.amount = amount;
	}

	public LoanObjectDo(DecoratedCursor cursor)
	{
		// The base class reads its part first; the three fields are then read by column name, so
		// their position in COLUMNS does not affect this constructor.
		super(cursor);
		externalId = cursor.getLong(COL_EXTERNAL_ID);
		name = cursor.getString(COL_NAME);
		amount = cursor.getInteger(COL_AMOUNT);
	}

	public Long getExternalId()
	{
		return externalId;
	}

	public void setExternalId(Long externalId)
	{
		this.externalId = externalId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Integer getAmount()
	{
		return amount;
	}

	public void setAmount(Integer amount)
	{
		this.amount = amount;
	}
}
