package org.ralsarix.util.application;

import java.util.Properties;

/**
 * Only getProperty(String) consults System.getProperty(prefix + key). With override it does so
 * before its own and default entries; without override, only when neither has the key.
 */
public class LoadSystemDefaultProperties extends Properties {
	private static final long	serialVersionUID	= -4379168678331101615L;
	private boolean				override;
	private String				prefix;
	
	/**
	 * @param override iff true, system properties override properties set in the property file corresponding to this custom properties object
	 * @see #LoadSystemDefaultProperties(Properties, boolean, String)
	 */
	public LoadSystemDefaultProperties(Properties defaults, boolean override) {
		this( defaults, override, "" );
	}
	
	public LoadSystemDefaultProperties(Properties defaults, boolean override, String prefix) {
		super(defaults);
		this.override = override;
		// A null prefix becomes empty, so the key is not prefixed with "null".
		this.prefix = prefix != null ? prefix : "";
	}
	
    @Override
	public String getProperty(String key) {
    	
        String result = override ? System.getProperty( prefix + key ) : null;
        if ( result == null ) {
            result = super.getProperty( key );
            if ( result == null && !override )
                result = System.getProperty( prefix + key );
        }
        return result;        
	}    
}
