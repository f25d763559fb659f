/*
 * Returns one credential set fixed at construction, with the same literal customer number as
 * DefaultCredentialProvider.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.communication;

public class StaticCredentialProvider implements CredentialProvider {

	private Credentials credentials;
	
	public StaticCredentialProvider(String user, String password) {
		credentials = new Credentials(user, password, "egro");
	}
	
	@Override
	public Credentials getCredentials() {
		return credentials;
	}
}
