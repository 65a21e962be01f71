/*
 * Collects key/value settings from Properties sources, then on configure() keeps only the known
 * keys and fills in defaults for the rest. Known keys are found by reflection over the public
 * static String fields. Each field ending in _KEY names a property, and a field ending in _DEFAULT
 * gives the value for the _KEY field with the same prefix. Callers load() any number of sources
 * first, with later loads overriding earlier ones. They must call configure() before the typed
 * getters, which read the validated properties and the connection list that configure() builds.
 */
package com.teldavel.cpox;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 
 * Read a configuration file, pull property values.  Default if not set.
 * 
 */
public class Configuration {
    
    // All of these must be public.
    // The KEY variables are the property names in the configuration file.
    // The DEFAULT variables are the defaults values for those properties,
    // and must be named as their key names plus the DEFAULT_SUFFIX.
    // Properties not in the _KEY list are not used.
    public static final String DEFAULT_SUFFIX = "_DEFAULT";
    public static final String KEY_SUFFIX = "_KEY";
    
    /**
     * Not a property: Director sleeps SLEEP_TIME/5 = 100 ms between controller polls and
     * SLEEP_TIME/50 = 10 ms while waiting for controllers to become active.
     */
    public static final int SLEEP_TIME = 500;
   
    // Default encoding
    public static final String INPUT_ENCODING_DEFAULT = "UTF-8";
    public static final String INPUT_ENCODING_KEY     = "INPUT_ENCODING";
    
    // Log level
    public static final String LOG_LEVEL_DEFAULT = "INFO";
    public static final String LOG_LEVEL_KEY     = "LOG_LEVEL";

    // Test time
    public static final String TEST_TIME_KEY     = "TEST_TIME";
    /**
     * Seconds; getTestTimeNanos() multiplies by 1,000,000,000, so the default 3600 becomes
     * 3,600,000,000,000 ns.
     */
    public static final String TEST_TIME_DEFAULT = "3600";

    // Workers/thread
    public static final String WORKERS_PER_CONTROLLER_KEY = "WORKERS_PER_CONTROLLER";
    public static final String WORKERS_PER_CONTROLLER_DEFAULT = "1";
    
    // Generator file path
    public static final String GENERATOR_PATH_KEY     = "GENERATOR_PATH";
    public static final String GENERATOR_PATH_DEFAULT = "wiki-zip";
    
    // Connection string
    public static final String CONNECTION_STRING_KEY      = "CONNECTION_STRING";
    /**
     * May list several URLs separated by whitespace; configure() splits them and
     * getConnectionString() hands them out in turn.
     */
    public static final String CONNECTION_STRING_DEFAULT  = "http://localhost:8000/";
    
    // Fatal errors
    public static final String FATAL_ERRORS_KEY     = "FATAL_ERRORS";
    public static final String FATAL_ERRORS_DEFAULT = "false";
    
    // Worker class
    public static final String WORKER_CLASS_KEY     = "WORKER_CLASS";
    /**
     * Controller loads this name with Class.forName, which accepts it because a top-level class's
     * canonical and binary names are the same.
     */
    public static final String WORKER_CLASS_DEFAULT = HttpWorker.class.getCanonicalName();

    // XML pull parser class names, with no default: getXppFactory() reads it
    public static final String XPP_FACTORY_KEY = XmlPullParserFactory.PROPERTY_NAME;
    
    
    /**
     * Maps each known property name to its default, or to null when the key has no _DEFAULT field.
     * setDefaults() fills it, and it is used both to reject unknown keys and to supply missing
     * values.
     */
    protected Map<String, Object> defaults = new HashMap<String, Object>();
    protected Properties properties = new Properties();
    protected XmlPullParserFactory factory;
    
    /**
     * Static, so setLogger() on any instance changes the logger of every Configuration, including
     * copies made later.
     */
    protected static SimpleLogger logger = null;
    
    protected Date start;
    
    /**
     * Copies only the other instance's property entries; defaults, start, the connection list and
     * the parser factory stay unset until configure() or getXppFactory() runs on this copy.
     */
    public Configuration(Configuration _config) {
        load(_config.getProperties());
    }
    
    public Configuration() {

        // Properties doesn't do much aside from being keys/values with load().
    }
    
    protected void setDefaults() 
    throws 
        IllegalArgumentException, 
        SecurityException, 
        IllegalAccessException, 
        NoSuchFieldException  {
        // getClass() makes this see public fields of a subclass too, so a subclass can add keys
        // and defaults by declaring matching fields.
        final Field[] fields = getClass().getFields();
        
        for (int i=0; i<fields.length; i++) {
            final String name = fields[i].getName();
            if(name.endsWith(KEY_SUFFIX)) {
                final String key = (String)fields[i].get(this);
                
                // getFields() has no fixed order. This check keeps a null placeholder from
                // overwriting a default that an earlier _DEFAULT field already stored, while a
                // later _DEFAULT field overwrites the placeholder.
                if (!defaults.containsKey(key)) {
                    defaults.put(key, null);
                    logger.fine(key + "=(null)");
                }
            } else if (name.endsWith(DEFAULT_SUFFIX)) {
                // Derives the partner field name, e.g. LOG_LEVEL_DEFAULT minus "_DEFAULT" plus
                // "_KEY" gives LOG_LEVEL_KEY, whose value "LOG_LEVEL" becomes the map key. A
                // _DEFAULT field with no such partner throws NoSuchFieldException, which
                // configure() turns into a FatalException.
                final String key = (String)getClass().getField(
                        name.substring(
                                0, 
                                name.length() - DEFAULT_SUFFIX.length())
                        + KEY_SUFFIX).get(this);
                defaults.put(key, fields[i].get(this));
                logger.fine(key + "=" + defaults.get(key));
            }
        }
    }
    
    
    /**
     * Add the given Properties to those of this instance
     * 
     * @param _props
     */
    public void load(Properties _props) {
        // putAll overwrites entries with equal keys, so a source loaded later wins over the same
        // key loaded earlier.
        properties.putAll(_props);
    }
    
    /**
     * Load a properties file from a stream  
     * 
     * @throws IOException
     */
    public void load(InputStream _stream)
    throws IOException {
        final Properties newProperties = new Properties();
        newProperties.load(_stream);
        load(newProperties);
    }
    
    /**
     * Check for unknown (and non-system) properties - warn on unknown
     * Apply defaults for missing known values
     */
    protected void validateProperties() {
        final Properties validated = new Properties();
        final Enumeration<?> keys = properties.propertyNames();
        
        // Matches JVM system property names such as java.version or user.home, which arrive via
        // System.getProperties() and are dropped quietly rather than warned about.
        final String ignorePatterns = "^(file|java|line|os|path|sun|user)\\..+";
        
        while (keys.hasMoreElements()) {
            final String key = (String)keys.nextElement();
            if (key.matches(ignorePatterns)) {
                logger.fine("known system key: ignoring "+key);
            } else if (!defaults.containsKey(key)) {
                logger.warning("unknown key: skipping "+key);
            } else {
                final String value = properties.getProperty(key);
                logger.info("using "+key+"="+value);
                validated.setProperty(key, value);
            }
        }
        // Explicit values are copied first, so applyDefaults() only fills gaps. The field is then
        // replaced, so a Properties reference obtained from getProperties() earlier still holds
        // the unfiltered entries.
        applyDefaults(validated);
        properties = validated;
    }
    
    private void applyDefaults(final Properties _props) {
        final Iterator<String> iter = defaults.keySet().iterator();
        while (iter.hasNext()) {
            final String key = iter.next();
            if (_props.containsKey(key)) { continue; }
            final Object value = defaults.get(key);
            // Keys whose default is null, such as the XML pull parser factory key, stay absent
            // unless set explicitly.
            if (null != value) {
                logger.fine("applying default "+key+"="+value);
                _props.setProperty(key.toString(), value.toString());
            }
        }
    }
    
    /**
     * Configure this instance with the default properties where not already set
     */
    public void configure() {
        // The logger must exist before setDefaults() and validateProperties() log through it.
        if (null == logger) {
            logger = SimpleLogger.getSimpleLogger();
        }
        
        // Receives the raw properties, before unknown keys are removed and defaults are added.
        logger.configureLogger(properties);
        
        start = new Date();
        
        try { setDefaults(); }
        catch (Exception e) { throw new FatalException(e); }
        
        validateProperties();
        
        connections = properties.getProperty(CONNECTION_STRING_KEY).split("\\s+");
        connectionsLength = connections.length;
        connectionsCount = 0;
    }
    
    public SimpleLogger getLogger() { return logger; }
    
    public Properties getProperties() { return properties; }
    
    public void setLogger(final SimpleLogger _logger) { logger = _logger; }
    
    public XmlPullParserFactory getXppFactory() throws XmlPullParserException {
        if (null == factory) {
            
            // Created once and cached; with the property unset, null is passed as the class names
            // and the choice of implementation is left to the library's own lookup.
            factory = XmlPullParserFactory.newInstance(
                    properties.getProperty(XmlPullParserFactory.PROPERTY_NAME), 
                    null);
            factory.setNamespaceAware(true);
        }
        return factory;
    }
    
    public long getTestTimeNanos() {
        // Long.valueOf throws NumberFormatException if TEST_TIME is not a whole number.
        return 1000000000l * Long.valueOf(properties.getProperty(TEST_TIME_KEY));
    }
    
    public int getWorkersPerController() {
        return Integer.valueOf(properties.getProperty(WORKERS_PER_CONTROLLER_KEY));
    }

    public Date getStart() { return start; }
    
    public String getGeneratorPath() { return properties.getProperty(GENERATOR_PATH_KEY); }

    private String[] connections;
    private int connectionsLength;
    private int connectionsCount;
    
    public String getConnectionString() { 
        // With one entry the counter is not touched. Otherwise calls cycle through the entries,
        // e.g. with three entries, successive calls return entries 0, 1, 2, 0.
        if (1 == connectionsLength) { return connections[0]; }
        return connections[connectionsCount++ % connectionsLength];
    }
    
    public boolean isFatalErrors() { 
        // Boolean.valueOf yields true only for "true" in any letter case; any other value,
        // including a typo, means false.
        return Boolean.valueOf(properties.getProperty(FATAL_ERRORS_KEY)); }
    
    public void list(final PrintStream out) {
        properties.list(out);
    }

    public String getWorkerClassName() {
        return properties.getProperty(WORKER_CLASS_KEY); }

    public String getLogLevel() {
        return properties.getProperty(LOG_LEVEL_KEY);
    }
    
}
