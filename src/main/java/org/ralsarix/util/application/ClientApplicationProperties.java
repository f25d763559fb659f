/*
 * Builds a layered Properties chain for an application and lets a Swing user choose which
 * properties file that chain uses. Each source that is present wraps the previous result as its
 * defaults, so lookups try the specific file first, then default.properties, then the bundled
 * stream. System properties are consulted before or after those layers, depending on the mode. The
 * base directory comes from getPropBase and is cached per application name. setupProperties may
 * replace that cached directory and stores the chosen file in the
 * application.properties.propertiesFile system property, which getSpecificFile reads, so
 * setupProperties must run before loading.
 */
package org.ralsarix.util.application;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.ralsarix.util.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientApplicationProperties {
    private static final Logger	LOGGER	= LoggerFactory.getLogger( ClientApplicationProperties.class );

    /**
     * Caches the resolved base directory per application name on first lookup. Only a directory
     * chosen in setupProperties replaces it; later changes to the controlling system properties
     * do not move it.
     */
    private static Map<String,File> propBaseFile   = new HashMap<String,File>( 1 );
    
	/**
	 * Values for systemPropertyMode. NEVER adds a plain Properties layer. FALLBACK asks
	 * System.getProperty(prefix + key) only when no layer holds the key. OVERRIDE asks it before
	 * any layer.
	 */
	public static final int		SYSTEM_PROPERTIES_MODE_NEVER	= 0;	
	public static final int		SYSTEM_PROPERTIES_MODE_FALLBACK	= 1;	
	public static final int		SYSTEM_PROPERTIES_MODE_OVERRIDE	= 2;    

    /**
     * The name of the specific properties file (without its .properties extension) or null for the default
     * determination.
     */
    public  static String specificFilename;
    
	/**
	 * Takes effect in getSpecificFile only while the application.properties.propertiesFile system
	 * property is blank.
	 */
	public static void setSpecificFileName(String filename) {
		specificFilename = filename;
	}

    /**
     * Uses UTF-8, system properties that override, an empty prefix and no outer defaults.
     */
    public static Properties loadProperties(File specificFile, File defaultsFile, InputStream defaultPropStream) throws IOException {
    	return loadProperties(specificFile, defaultsFile, defaultPropStream, "UTF-8", SYSTEM_PROPERTIES_MODE_OVERRIDE, "", null );
    }

    /**
     * Layers stack from weakest to strongest: the given properties, the stream, the defaults file,
     * then the specific file. Because each new Properties takes the previous one as its defaults,
     * a key in a stronger layer hides the same key below it. The top layer is created even when
     * neither file exists, so the result is never null and the system-property mode always
     * applies. Closing the reader also closes defaultPropStream.
     */
    public static Properties loadProperties(File specificFile, File defaultsFile, InputStream defaultPropStream, String encoding, int systemPropertyMode, String prefix, Properties properties ) throws IOException {
        if ( defaultPropStream != null ) {
            properties = new Properties(properties);
            Reader reader = new InputStreamReader( defaultPropStream, encoding );
            properties.load( reader );
            reader.close();
        }
        LOGGER.debug("Check default: " + defaultsFile );
        // A null or missing defaults file is skipped and the earlier layers stay as they are. An
        // IOException while reading propagates to the caller.
        if ( defaultsFile != null && defaultsFile.exists() ) {
            LOGGER.info( "load default properties from " + defaultsFile );
            InputStream finputStream = new FileInputStream( defaultsFile );
            properties = new Properties(properties);
            Reader reader = new InputStreamReader( finputStream, encoding );
            properties.load( reader );
            reader.close();
        } else if ( defaultsFile != null )
            LOGGER.info( "defaults file " + defaultsFile + " doesn't exist" );
        LOGGER.debug("Check specific property file: " + specificFile );
        if ( specificFile != null && specificFile.exists() ) {
            LOGGER.info( "load specific properties from " + specificFile );
            InputStream finputStream = new FileInputStream( specificFile );
            Reader reader = new InputStreamReader( finputStream, encoding );
            
            // The specific file is loaded into the same object that carries the system-property
            // lookup. With OVERRIDE, a system property named prefix + key still beats the file's
            // own entry. With FALLBACK, the file's entry wins.
            if ( systemPropertyMode != SYSTEM_PROPERTIES_MODE_NEVER )
            	properties = new LoadSystemDefaultProperties( properties, systemPropertyMode == SYSTEM_PROPERTIES_MODE_OVERRIDE, prefix );
            else
            	properties = new Properties(properties);

            properties.load( reader );
            reader.close();
            
        } else {
            if ( specificFile != null )
                LOGGER.info( "specific file " + specificFile + " doesn't exist" );
            if ( systemPropertyMode != SYSTEM_PROPERTIES_MODE_NEVER )
            	properties = new LoadSystemDefaultProperties( properties, systemPropertyMode == SYSTEM_PROPERTIES_MODE_OVERRIDE, prefix );
            else
            	properties = new Properties(properties);
        }

        return properties;
    }
    
    /**
     * When neither default.properties in the base directory nor the specific file exists, only
     * defaultPropStream, the given properties and the system-property layer contribute.
     */
    public static Properties loadProperties( String applicationName, InputStream defaultPropStream, String encoding, int systemPropertyMode, String prefix, Properties properties ) throws IOException {
        File propBase = getPropBase( applicationName );
        File defaultFile = new File( propBase, "default.properties" );
    	return loadProperties(getSpecificFile(applicationName), defaultFile, defaultPropStream, encoding, systemPropertyMode, prefix, properties);
    }

	/**
	 * The system property wins over specificFilename, and null is returned when both are blank.
	 * Example: the value test with base /home/u/.app gives /home/u/.app/test.properties.
	 */
	public static File getSpecificFile(String applicationName) {
		File propBase = getPropBase( applicationName );
        String s = System.getProperty( "application.properties.propertiesFile" );
        if ( StringUtil.isBlank( s ) )
        	s = specificFilename;
        return StringUtil.isBlank( s ) ? null : new File( propBase, s + ".properties" );
	}

	/**
	 * On the first call the base is application.properties.baseDir if set. Otherwise it is
	 * root.env.dir + /etc/ + name, or else user.home + /. + name, where name is
	 * application.properties.applicationName or the given name. Example: with only
	 * user.home=/home/u and name app, the base is /home/u/.app. The cache key stays the given
	 * applicationName even when the system property renames it.
	 */
	public static File getPropBase( String applicationName )
	{
		File propBase = propBaseFile.get( applicationName );
		if ( propBase == null ) {
	        String name = System.getProperty( "application.properties.applicationName", applicationName );	        
	        String sBaseDir = System.getProperty( "application.properties.baseDir" );
	        
	        if ( StringUtil.isBlank( sBaseDir ) ) {
	        	String s = System.getProperty( "root.env.dir" );
	        	if ( StringUtil.isBlank( s ) ) {
	        		sBaseDir = System.getProperty( "user.home" ) + "/." + name;       		
	        	} else {
	        		sBaseDir = s + "/etc/" + name;
	        	}
	        	
	        }
	        
	        propBase = new File( sBaseDir );
	        propBaseFile.put( applicationName, propBase );
		}
		return propBase;
	}
    public static Properties loadProperties( String applicationName, InputStream defaultPropStream, String prefix) throws IOException {
        return loadProperties( applicationName, defaultPropStream, "UTF-8", SYSTEM_PROPERTIES_MODE_OVERRIDE, prefix, null );
    }

    public static Properties loadProperties( String applicationName, String prefix) throws IOException {
        return loadProperties( applicationName, null, "UTF-8", SYSTEM_PROPERTIES_MODE_OVERRIDE, prefix, null );
    }


    /**
     * A null prefix is turned into an empty one by LoadSystemDefaultProperties, so system
     * properties are then looked up by the bare key.
     */
    public static Properties loadProperties( String applicationName, InputStream defaultPropStream) throws IOException {
        return loadProperties( applicationName, defaultPropStream, "UTF-8", SYSTEM_PROPERTIES_MODE_OVERRIDE, null, null );
    }

    public static Properties loadProperties( String applicationName) throws IOException {
        return loadProperties( applicationName, null, "UTF-8", SYSTEM_PROPERTIES_MODE_OVERRIDE, null, null );
    }
    
    /**
     * Returns true when loading may go ahead, and false when the user cancels or the directory
     * cannot be listed. If application.properties.propertiesFile is already set, it returns at
     * once without showing any dialog.
     */
    public static boolean setupProperties( final String applicationName, String manualTitle, String manualMessage, String manualError ) {
    	if ( System.getProperty( "application.properties.propertiesFile" ) != null )
    		return true;
        File root =  getPropBase( applicationName );
        // When the base directory is missing, the user picks another one. The choice replaces the
        // cached base, so later loads for this application name read from it.
        if ( !root.exists() || !root.isDirectory() ) {
	        JOptionPane.showMessageDialog( null, root.getAbsolutePath() + " does not exist or is not a directory", "Error", JOptionPane.ERROR_MESSAGE );
        	JFileChooser chooser = new JFileChooser();
        	chooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
	        if ( chooser.showOpenDialog( null ) != JFileChooser.APPROVE_OPTION )
	        	return false;
        	root = chooser.getSelectedFile();
        	propBaseFile.put( applicationName, root );
        }
    	// Candidates are the .properties files directly in the directory, excluding
    	// default.properties and dynamic.properties.
    	File[] files = root.listFiles( new FileFilter() {

			@Override
			public boolean accept( File pathname ) {
    			String name = pathname.getName();
				return pathname.isFile() && name.endsWith( ".properties" ) && !name.equals( "default.properties" ) && !name.equals( "dynamic.properties" );
			}
        	
        } );
    	// listFiles returns null when the path is not a directory or cannot be read.
    	if ( files == null ) {
    		JOptionPane.showMessageDialog( null, manualMessage + " (" + root.getAbsolutePath() + ")", manualError, JOptionPane.ERROR_MESSAGE );
    		return false;
    	}
    	// Sorting by path gives the choice list a stable order, and the combo index maps back to
    	// this array by position.
    	Arrays.sort( files );
    	
		// Having no candidates is not an error; loading then has no specific file unless
		// specificFilename is set.
		if ( files.length <= 0 )
			return true;

		// A single candidate is chosen without asking the user.
		if ( files.length == 1 ) {
	    	System.setProperty( "application.properties.propertiesFile", getPropertyName( files[ 0 ] ) );
			return true;
		}
		
		// Each entry is shown by its properties.name value. When that key is missing or the file
		// fails to load, the file name without its extension is shown instead.
		// Properties.load(InputStream) reads ISO-8859-1 here, unlike the UTF-8 reader used when
		// loading.
		String[] displayStrings = new String[ files.length ];
		for ( int i = 0; i < files.length; i++ ) {
			File file = files[ i ];
			Properties tmp = new Properties();
			try {
				tmp.load( new FileInputStream( file ) );
			} catch ( IOException e ) {
			}
			String displayName = tmp.getProperty( "properties.name", getPropertyName( file ) );
			displayStrings[ i ] = displayName;
		}
		JComboBox combo = new JComboBox( displayStrings );
		// Cancelling or closing the dialog returns false and leaves the system property unset.
		if ( JOptionPane.showConfirmDialog( null, combo, manualTitle, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE ) != JOptionPane.OK_OPTION )
			return false;
    	System.setProperty( "application.properties.propertiesFile", getPropertyName( files[ combo.getSelectedIndex() ] ) );
		return true;
    }

	/**
	 * Strips the .properties suffix, which the filter has already required; for example
	 * prod.properties becomes prod.
	 */
	private static String getPropertyName( File file ) {
		String name = file.getName();
		return name.substring( 0, name.length() - ".properties".length() );
	}
    
}
