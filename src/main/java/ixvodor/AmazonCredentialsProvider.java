/*
 * Supplies one fixed username and password pair to the Commons HttpClient authentication. As a
 * side effect, the constructor registers that pair on the shared client state from
 * AIMAccess.getClient(), scoped to one fixed secure host on port 443 in any realm. getCredentials
 * returns the same pair only when a scheme is given and the host equals one fixed name, and null
 * otherwise.
 */
package ixvodor;

import com.jalriren.amazon.aim.AIMAccess;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.auth.CredentialsNotAvailableException;
import org.apache.commons.httpclient.auth.CredentialsProvider;

 public final class AmazonCredentialsProvider implements CredentialsProvider {
	private String username, password;
	private Credentials credentials;
	public AmazonCredentialsProvider(final String username, final String password) {
		this.username = username;
		this.password = password;
		credentials = new UsernamePasswordCredentials(username, password);
		AIMAccess.getClient().getState().setCredentials(new AuthScope("secure.amazon.com", 443, AuthScope.ANY_REALM), credentials);
    }
	/**
	 * When scheme is non-null, host must not be null, because equals is called on it.
	 */
	public final Credentials getCredentials(final AuthScheme scheme, final String host, final int port, final boolean proxy) throws CredentialsNotAvailableException {
		if( scheme == null )
			return null;
		if( host.equals("www.amazon.com") )
			return resolveCredentials();
		else
			return null;
	}
	
	/**
	 * returns credentials provided to the constructor
	 */
	public final Credentials resolveCredentials() {
		// Rebuilds the pair only if the cached one is null, and returns null if either username or
		// password is null.
		if(credentials != null )
			return credentials;
		if( username == null || password == null )
			return null;
		credentials = new UsernamePasswordCredentials(username, password);
		return credentials;
	}
}
