/*
 * Supplies the user, password and customer number that CommunicatorImpl reads at the start of each
 * request to fill its credential headers.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.communication;

public interface CredentialProvider {

	/**
	 * Holds three values that are set only by the constructor.
	 */
	public class Credentials {
		
		private String user;
		private String password;
		private String customerNumber;
		
		public Credentials(String user, String password, String customerNumber) {
			this.user = user;
			this.password = password;
			this.customerNumber = customerNumber;
		}
		
		public String getUser() {
			return user;
		}
		
		public String getPassword() {
			return password;
		}
		
		public String getCustomerNumber() {
			return customerNumber;
		}
	}
	
	Credentials getCredentials();
}
