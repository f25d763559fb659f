/*
 * Builds credentials on every call from the user record in the local database, so a change there
 * applies to the next request.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.communication;

import android.content.Context;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.MainDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.MainDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.UserDo;

public class DefaultCredentialProvider implements CredentialProvider {

	private Context context;
	
	public DefaultCredentialProvider(Context context) {
		this.context = context;
	}
	
	public Credentials getCredentials() {
		// The DAO is released right after loading. With no record, login and password stay null
		// and no credential headers are sent.
		MainDao mainDao = MainDaoImpl.newInstance(context, true);
		UserDo userDo = mainDao.getUserDo();
		mainDao.release();
		String user = null;
		String password = null;
		if (userDo != null) {
			user = userDo.getLogin();
			password = userDo.getPassword();
		}
		// Fixed literal, not read from the database.
		String customerNumber = "egro";
		return new Credentials(user, password, customerNumber);
	}
}
