/*
 * Opens a Hive JDBC connection after a Kerberos password login through JAAS. The constructor takes
 * the service principal from the URL's "principal=" parameter and derives the realm from it.
 * getConnection sets the JVM's krb5 realm and KDC properties, logs in with Krb5LoginModule,
 * answering prompts from the supplied credentials, and requires exactly one resulting principal.
 * Under that subject, TicketedConnectionCreatorAction builds a GSS context from the user to the
 * service principal and then opens the connection with DriverManager. The static block assigns the
 * two OIDs declared at the end of the class; Java allows this because they are only assigned
 * there, not read.
 */
package com.quabevel.amp.hive.udf.core;

import java.io.IOException;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

// JDBC connection authenticated through a Kerberos login with user credentials
public class JdbcKerberizedConnection {
    /**
     * Must contain "principal=<value>;", which the factory always emits for Kerberos.
     */
    private String connectionURL;
    /**
     * Written to java.security.krb5.kdc on each getConnection call.
     */
    private String kdc;
    /**
     * Service principal taken from the URL, for example "hive/hs2host@REALM", and used as the GSS
     * server name.
     */
    private String principal;
    /**
     * For example "REALM"; it is written to java.security.krb5.realm.
     */
    private String realm;

    private static final Log LOG = LogFactory
            .getLog(JdbcKerberizedConnection.class);

    static {
        try {
            // Kerberos V5 GSS-API mechanism and its principal-name type. An exception here makes
            // the class unusable.
            KERB_V5_OID = new Oid("1.2.840.113554.1.2.2");
            KRB5_PRINCIPAL_NAME_OID = new Oid("1.2.840.113554.1.2.2.1");
        } catch (GSSException ex) {
            throw new Error(ex);
        }
    }

    /**
     * The principal must be parsed before the realm, because the realm is cut from it.
     */
    public JdbcKerberizedConnection(String connectionURL, String kdc) {
        this.connectionURL = connectionURL;
        this.kdc = kdc;
        setPrincipal();
        setRealmFromPrincipal();
    }

    private void setPrincipal() {
        // Takes the text between "principal=" and the following ';'.
        principal = connectionURL.substring(connectionURL.indexOf("principal=") + "principal=".length(),
                connectionURL.indexOf(";", connectionURL.indexOf("principal=") + "principal=".length()));
    }

    private void setRealmFromPrincipal() {
        // Without an '@', indexOf returns -1 and the realm becomes the whole principal.
        realm = principal.substring(principal.indexOf("@") + 1);
    }

    public Connection getConnection(String username,
                                    String password) {
        // These are JVM-wide system properties, so they affect every Kerberos user in the process.
        // refreshKrb5Config makes the login module pick them up.
        setSystemProperties(realm, kdc);
        // Starts empty; the login adds the user's principal and Kerberos credentials to it.
        Subject subject = new Subject();
        Configuration jaasConfiguration = createJaasConfiguration();
        LoginContext lc;
        try {
            // The JAAS configuration ignores the entry name, so "Krb5LoginContext" can be any
            // string.
            lc = new LoginContext(
                    "Krb5LoginContext",
                    subject,
                    new CredentialsCallbackHandler(
                            username, password
                    ),
                    jaasConfiguration
            );
            // A failed login, such as one with a wrong password, is rethrown as
            // IllegalStateException carrying the message and the stack trace text.
            lc.login();
        } catch (LoginException e) {
            throw new IllegalStateException(
                    "Login error message: " + e.getMessage() + "\nTrace: " + ExceptionUtils.getStackTrace(e)
            );
        }
        Set<Principal> principalSet = subject.getPrincipals();
        // Exactly one principal is expected from a Krb5LoginModule login.
        if (principalSet.size() != 1) {
            throw new AssertionError("No or several principals: " + principalSet);
        }
        // Its name, for example "user@REALM", becomes the client name in the GSS credential.
        Principal userPrincipal = principalSet.iterator().next();
        TicketedConnectionCreatorAction action = new TicketedConnectionCreatorAction(userPrincipal.getName(),
                username,
                password
        );
        // Runs with the subject's credentials and a null access-control context. Any failure
        // inside surfaces as Error.
        return Subject.doAsPrivileged(lc.getSubject(), action, null);
    }

    /**
     * Protected, so a subclass can supply a different login configuration. The same single entry
     * is returned for every requested name.
     */
    protected Configuration createJaasConfiguration() {
        return new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String s) {
                Map<String, Object> options =
                        new HashMap<String, Object>();
                // Makes Krb5LoginModule print diagnostic output during login.
                options.put("debug", "true");
                // Without the ticket cache, the login must get its name and password from the
                // callback handler.
                options.put("useTicketCache", "false");
                options.put("refreshKrb5Config", "true");
                AppConfigurationEntry kerberosLMConfiguration = new AppConfigurationEntry(
                        "com.sun.security.auth.module.Krb5LoginModule", AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                        options
                );
                return new AppConfigurationEntry[]{kerberosLMConfiguration};
            }
        };
    }

    /**
     * Must run before the login, which reads these properties because refreshKrb5Config is set.
     */
    private static void setSystemProperties(String realm,
                                            String kdc) {
        System.setProperty("java.security.krb5.realm", realm);
        System.setProperty("java.security.krb5.kdc", kdc);
    }

    /**
     * Supplies the username and password given to getConnection to the login module's prompts.
     */
    private class CredentialsCallbackHandler implements CallbackHandler {
        private String username;
        private String password;

        CredentialsCallbackHandler(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
            // Only name and password callbacks are answered; any other type aborts the login.
            for (Callback callback : callbacks) {
                if (callback instanceof NameCallback) {
                    NameCallback nameCallback = (NameCallback) callback;
                    nameCallback.setName(username);
                } else if (callback instanceof PasswordCallback) {
                    PasswordCallback passwordCallback = (PasswordCallback) callback;
                    // Throws NullPointerException if the password is null.
                    passwordCallback.setPassword(password.toCharArray());
                } else {
                    throw new UnsupportedCallbackException(
                            callback, "The submitted Callback is unsupported");
                }
            }
        }
    }

    /**
     * Runs inside Subject.doAsPrivileged, so GSS calls can use the logged-in subject's Kerberos
     * credentials.
     */
    private class TicketedConnectionCreatorAction implements PrivilegedAction<Connection> {
        private String username;
        private String password;
        private String userPrincipal;

        private TicketedConnectionCreatorAction(String userPrincipal, String username, String password) {
            this.username = username;
            this.password = password;
            this.userPrincipal = userPrincipal;
        }

        public Connection run() {
            try {
                createTicket();
                // The URL already carries the Kerberos parameters built by the factory; the
                // username and password are passed as well.
                return DriverManager.getConnection(connectionURL, username, password);
            } catch (Exception ex) {
                throw new Error(ex);
            }
        }

        private void createTicket() throws GSSException {
            GSSManager manager = GSSManager.getInstance();
            GSSName clientName =
                    manager.createName(userPrincipal, KRB5_PRINCIPAL_NAME_OID);
            // Requests an initiate-only credential with a lifetime of 86400 seconds, that is one
            // day, for the user's principal.
            GSSCredential clientCred =
                    manager.createCredential(clientName,
                            86400, KERB_V5_OID,
                            GSSCredential.INITIATE_ONLY);
            GSSName serverName =
                    manager.createName(principal, KRB5_PRINCIPAL_NAME_OID);
            GSSContext context =
                    manager.createContext(serverName, KERB_V5_OID,
                            clientCred, GSSContext.DEFAULT_LIFETIME);
            // Asks for mutual authentication and integrity but not confidentiality.
            context.requestMutualAuth(true);
            context.requestConf(false);
            context.requestInteg(true);
            // The context is released right after its flags are set; no token is exchanged here.
            context.dispose();
        }
    }

    private static final Oid KERB_V5_OID;
    private static final Oid KRB5_PRINCIPAL_NAME_OID;
}
