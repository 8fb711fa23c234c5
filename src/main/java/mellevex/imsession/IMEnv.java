/*
 * Loads environment properties from a setenv.prp file under the user's home directory, opens a
 * fixed-size pool of shared MySQL JDBC connections, reads security settings from security.rec and
 * builds config file paths, all during class loading. The static blocks run in textual order: the
 * pool size is parsed first, then readENV fills ENV, which connection creation, readSecProp, the
 * path constants and the logger all read. getDB and getIMDB return a slot chosen by
 * getBestConnection, which prefers an idle or least-queued slot and re-creates that slot's
 * connection under a per-slot lock when a probe fails. Config readers are cached by file name in a
 * synchronized map and are checked for reload on every lookup.
 */
package mellevex.imsession;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomConfigReader;
import mellevex.exception.IMException;
import mellevex.jsputil.DicomSrvToolbox;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.IMPropsConfigReader;
import mellevex.util.IMPropsConfiguration;
import mellevex.util.Syslog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 *
 * Two independent things:
 *
 * 1. MySQL Database Environment access class: Provides info for the MySQL database
 *    operations (SQL Connections).
 * 2. Environment reading and providing class: Reads environment variables and
 *    security settings.
 */

public class IMEnv 
{
	/**
	 * Used as the optTimeout value when security.rec does not define it.
	 */
	public static final String DEFAULT_USERS_TIMEOUT_MINUTES = "60";
		
	/**
	 * Values of optSecure; readSecProp falls back to INSECURE when the property is absent.
	 */
	public static final String SECURE = "On";
	public static final String AUTO = "Auto";
	public static final String INSECURE = "Off";

	/*****************************************************************************
	 *** Database access section
	 */

	/** Max number of available connections */
	private static int CONNECTIONCOUNT = 2;

	/** Value of MaxDBConnections property */
	static { try { CONNECTIONCOUNT = Integer.parseInt(System.getProperty ("MaxDBConnections", "2")); } catch (NumberFormatException nfe) {} }

	/** sql connection array */
	static Connection[] IMDBS = new Connection [CONNECTIONCOUNT];

	/** per connection request counters */
	private static int[] connectionCounters;

	/** will store number of requests assigned to every connection */
	private static int[] connectionQueueSizes;

	/**
	 * Index of the slot handed out last; the next search starts one past it, so equally loaded
	 * slots are used in rotation.
	 */
	private static int lastReturnedConnection;

	/**
	 * One lock object per slot, created with new Integer so each index has its own instance and
	 * re-creating one connection does not block callers of other slots.
	 */
	private static final Integer[] MUTEXES;

	/**
	 * Guards the slot scan, lastReturnedConnection and the queue increment as one step.
	 */
	private static final String GBCMUTEX = "gbcmutex";

	static final int JDBC_CONNECTION_LIMIT = -1;

	/** environment variables */
	static Properties ENV = null;

	/** security properties */
	static IMProperties secProp = new IMProperties ();
	/**
	 * Stays AUTO only until readSecProp runs, which replaces it with optSecure or INSECURE.
	 */
	public static String secure = AUTO;
	public static String timeout = DEFAULT_USERS_TIMEOUT_MINUTES;
	
	/**
	 * Assigned near the end of static init; if an earlier step there throws, it stays null.
	 */
	static DotcomConfigReader dotcomConfigReader;

	// debug logger
	static Syslog debugLogger = null;

	/** Reads and prepares the environment. Does all the init jobs. */
	static
	{
		// CONNECTIONCOUNT already holds the parsed MaxDBConnections value here because static
		// initializers run in order; it must be at least 1, since getBestConnection takes indexes
		// modulo this count.
		connectionCounters = new int [CONNECTIONCOUNT];
		for (int iip = 0; iip < CONNECTIONCOUNT; iip++) connectionCounters [iip] = 0;
		connectionQueueSizes = new int [CONNECTIONCOUNT];
		for (int iip = 0; iip < CONNECTIONCOUNT; iip++) connectionQueueSizes [iip] = 0;
		lastReturnedConnection = 0;
		MUTEXES = new Integer [CONNECTIONCOUNT];
		for (int iip = 0; iip < CONNECTIONCOUNT; iip++) MUTEXES [iip] = new Integer (iip);

		try
		{
			// Must run first: connection creation, readSecProp and the path constants below all
			// read ENV.
			readENV ();
			// initial creation of DB connections
			int ii = 0;
			// Kept in its own try so a database failure does not skip readSecProp or the dotcom
			// reader; slots left null are created later on demand by getBestConnection.
			try
			{
				for (;ii < CONNECTIONCOUNT; ii++) createDBconnection (ii);
			}
			catch (Throwable ex)
			{
				debugLog ("IMEnv::INIT Initial creation of BD connections failed: " + Helper.throwable2String (ex));
			}

			readSecProp ();

			dotcomConfigReader = new DotcomConfigReader ();
		}
		catch (Throwable tt)
		{
			debugLog ("IMEnv::INIT Initializing IMEnv failed: " + Helper.throwable2String (tt));
		}
		
		// These run even if readENV failed; a missing key is turned into the text "null", so an
		// absent CONF gives "null/gui.conf".
		TASKD_RC = getEnv("TASKD_RC");
		ARCHIVE_CONF = getEnv("ARCHIVE_VAR") + "/archive.cfg";
		GUI_CONF = getEnv("CONF") + "/gui.conf";
		SITE_CONF = getEnv("CONF") + "/site.conf";
		SECURITY_REC = getEnv("CONF") + "/security.rec";

		COMMONCONFIGMAP = Collections.synchronizedMap(new HashMap());
		
	}

	public static int getConnectionCount ()
	{
		return CONNECTIONCOUNT;
	}

	/** never requests a reconnect of a JDBC connection */
	static synchronized boolean needReconnectJDBC (int ii)
	{ return false; }

	// commonized config reader
	static Map COMMONCONFIGMAP;
	
	/**
	 * One reader per file name is kept in COMMONCONFIGMAP; checkAndLoad runs on every call before
	 * the properties are returned.
	 */
	public static IMProperties getConfigProperties(String config) 
	{
		if(!COMMONCONFIGMAP.containsKey(config))
			COMMONCONFIGMAP.put(config, new IMPropsConfigReader(config));
		IMPropsConfigReader reader = (IMPropsConfigReader) COMMONCONFIGMAP.get(config);
		reader.checkAndLoad();
		return ((IMPropsConfiguration) reader.getConfiguration()).getProperties();
	}

	public static IMProperties getConfigProperties(String[] config) 
	{
		// The two names joined by " & " form the cache key, so {"a.conf", "b.conf"} is stored as
		// "a.conf & b.conf" apart from either single name; the array needs at least two elements
		// and later ones are ignored.
		String key = config[0] + " & " + config[1];
		if(!COMMONCONFIGMAP.containsKey(key))
		{
			COMMONCONFIGMAP.put(key, new IMPropsConfigReader(config[0], config[1]));
		}
		IMPropsConfigReader reader = (IMPropsConfigReader) COMMONCONFIGMAP.get(key);
		reader.checkAndLoad();
		return ((IMPropsConfiguration) reader.getConfiguration()).getProperties();
	}	
	
	/**
	 * A non-empty COMP_PREF wins; otherwise the product type reported by DicomSrvToolbox selects
	 * between one fixed suffix and the empty string.
	 */
	public static String getCompPrefix()
	{
		String env = getEnv("COMP_PREF");
		if(!(null == env || 0 == env.length()))
			return env;
		else
		{
			String type = DicomSrvToolbox.getProductType();
			if(type.equals("Misys IM"))
				return ".misys";
			else
				return "";
		}			
	}

	public static String getConfigProperty(String config, String prop_name, String default_value) 
	{
		return getConfigProperties(config).getProperty(prop_name, default_value);
	}

	public static String getConfigProperty(String[] config, String prop_name, String default_value) 
	{
		return getConfigProperties(config).getProperty(prop_name, default_value);
	}

	// same as above just without default value
	public static String getConfigProperty(String config, String prop_name) 
	{
		return getConfigProperty(config, prop_name, null);
	}

	// same as above just without default value
	public static String getConfigProperty(String[] config, String prop_name) 
	{
		return getConfigProperty(config, prop_name, null);
	}

	/*****************************************************************************
	 * SuperVisor Environment variables section
	 ****************************************************************************/

	/**
	 * Reads environment variables and initializes the IMEnv class.
	 * Specify your HOME for environment first!
	 */
	public static void readENV() throws IMException 
	{
		try 
		{
			// Environment variables file
			ENV = new Properties();
			// ENV is replaced by an empty Properties before loading, so a failed reload leaves it
			// empty rather than keeping the old values.
			FileInputStream fi = new FileInputStream(System.getProperty("user.home")+ "/etc/setenv.prp");
			ENV.load(fi);
			fi.close();

			// ldap.cfg is optional and loads into the same Properties, so its keys override
			// setenv.prp keys of the same name.
			File ldapFile = new File(ENV.getProperty("CONF") + "/ldap.cfg");

			if(ldapFile.exists()) 
			{
				fi = new FileInputStream(ldapFile);
				ENV.load(fi);
				fi.close();
			}
		}
		catch (IOException ex) 
		{
			// The IOException detail is dropped; only this message reaches the caller.
			throw new IMException("Error loading Environment variables.");
		}
	}

	public static Properties getENV() 
	{ return ENV; }

	public static String getEnv(String str_prop) 
	{
		return ENV.getProperty(str_prop);
	}  
	/*****************************************************************************/
	/** 
	 * Security reader 
	 * merges environmental properties with defaults defined here
	 */

	/** Reads security file */
	public static void readSecProp () 
	{
		secProp.recRead (ENV.getProperty("CONF") + "/security.rec");
		secure = secProp.getProperty ("optSecure", INSECURE);
		timeout = secProp.getProperty ("optTimeout", DEFAULT_USERS_TIMEOUT_MINUTES);      
	}

	/** Returns security properties */
	public static Properties getSecurityProperties () 
	{
		return secProp;
	}

	/** Returns requested security property */
	public static String getSecProp (String name) 
	{
		return secProp.getProperty (name);
	}  

	/**
	 * true adds one to the slot's queue count, false removes one; synchronized on the class.
	 */
	private static synchronized void alterQueueSize (int number, boolean operation)
	{
		if (operation) connectionQueueSizes [number] ++; else connectionQueueSizes [number] --;
	}

	/**
	 * return most appropriate connection,
	 *  - if there is unoccupied connection let's use it
	 *  - else lets check for lightest queue
	 */
	private static int getBestConnection () throws SQLException
	{
		int bestConnection, bestConnectionSize;
		synchronized (GBCMUTEX)
		{
			// Scan starts one past the last returned slot. Example: 3 slots, last = 1, queue sizes
			// [0, 2, 1]: order is 2, 0, 1; slot 2 (size 1) is not smaller than the start value,
			// slot 0 has size 0 and is taken at once, and lastReturnedConnection becomes 0.
			bestConnection = (lastReturnedConnection + 1) % CONNECTIONCOUNT;
			bestConnectionSize = connectionQueueSizes [bestConnection];
			for (int ii = 0, ci; ii < CONNECTIONCOUNT; ii ++)
			{
				ci = (ii + lastReturnedConnection + 1) % CONNECTIONCOUNT;
				if (connectionQueueSizes [ci] == 0) { bestConnection = ci; break; }
				if (connectionQueueSizes [ci] < bestConnectionSize)
				{ bestConnection = ci; bestConnectionSize = connectionQueueSizes [ci]; }
			}
			lastReturnedConnection = bestConnection;
			// Incremented while still holding GBCMUTEX so concurrent callers already see this slot
			// as busier.
			alterQueueSize (bestConnection, true);
		}
		try
		{
			// Only one thread probes or rebuilds a given slot at a time; the finally releases the
			// queue count whether or not creation throws, so the count covers only this check, not
			// the caller's use of the connection.
			synchronized (MUTEXES [bestConnection])
			{
				if (! hasIMDBconnection (bestConnection)) createDBconnection (bestConnection);
			}
		}
		finally { alterQueueSize (bestConnection, false); }
		return bestConnection;                    
	}

	/**
	 * Simple wrapper around getDB()
	 *  
	 */
	public static Connection getIMDB() throws IMException 
	{
		try 
		{
			return getDB();      
		}
		catch (SQLException se) 
		{
			throw new IMException ("Error connecting to SQL server. Try later...");
		}
	}

	/** Returns IM SQL connection */
	public static Connection getDB() throws SQLException 
	{
		// The returned Connection is shared by every caller that picks the same slot.
		return IMDBS [getBestConnection ()];
	}

	/** Returns connection status */
	static boolean hasIMDBconnection (int number) 
	{
		// A slot counts as usable only if it is non-null, not closed, not flagged for reconnect
		// and answers "select 1"; any Throwable along the way means false.
		if (IMDBS [number] == null) return false;
		try
		{ if (IMDBS [number].isClosed()) return false; }
		catch (Throwable th) { return false; }

		if (needReconnectJDBC (number)) return false;

		try
		{
			Statement stat = IMDBS [number].createStatement ();
			stat.executeQuery ("select 1").close();
			stat.close();
			return true;
		}
		catch (Throwable th) { return false; }
	}

	/** Initializes the MySQL connection */
	private static void createDBconnection (int number) throws SQLException 
	{
		try 
		{
			// Host defaults to localhost, port comes from MYSQL_TCP_PORT and the database name is
			// fixed; the driver class is loaded by name and the connection opens as USER with a
			// null password.
			String connStr = "jdbc:mysql://" + ENV.getProperty("MYSQL_HOST", "localhost") + ":" + ENV.getProperty("MYSQL_TCP_PORT") + "/" + "imagemedical";
			Class.forName (ENV.getProperty ("MYSQL_JDBC_DRIVER")).newInstance();
			IMDBS [number] = DriverManager.getConnection (connStr, ENV.getProperty("USER"), null);
		} 
		catch (SQLException se) { throw se; }
		catch (Throwable th) { throw new SQLException("No Environment for SQL connection!"); }
	}

	public static void debugLog (String message)
	{
		// Created on first use with the facility from ENV.
		if (debugLogger == null) debugLogger = new Syslog ("jsplogger", 0, IMEnv.getEnv("LOG_FACILITY"));
		// 7 = debug level
		debugLogger.syslog (7, message);
	}

	/**
	 * checkAndLoad runs before each read, so callers get the reader's current configuration.
	 */
	public static DotcomConfig getDotcomConfig() {
		dotcomConfigReader.checkAndLoad();
		return (DotcomConfig)dotcomConfigReader.getConfiguration();
	}

	// file paths
	public static final String TASKD_RC;
	/**
	 * Blank finals, each assigned exactly once in the static block above.
	 */
	public static final String ARCHIVE_CONF;
	public static final String GUI_CONF;
	public static final String SITE_CONF ;
	public static final String SECURITY_REC;

}
