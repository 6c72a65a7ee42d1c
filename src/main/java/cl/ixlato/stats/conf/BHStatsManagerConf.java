/*
 * Holds a driver class name and a config file path, read from a properties object under the two
 * key constants below; the setters can replace either value later.
 */
package cl.ixlato.stats.conf;

import cl.jm.utils.misc.HProperties;

public class BHStatsManagerConf {

    public static final String DRIVER_CLASSNAME = "cl.ixlato.stats.driver.className";
    public static final String DRIVER_CONFIGFILE = "cl.ixlato.stats.driver.configFile";

    private String className = null;
    private String configFile = null;

    /**
     * Both keys are read only here, so later changes to props do not reach this object.
     */
    public BHStatsManagerConf(HProperties props) {
        this.className = props.getProperty(DRIVER_CLASSNAME);
        this.configFile = props.getProperty(DRIVER_CONFIGFILE);            
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getConfigFile() {
        return configFile;
    }

    public void setConfigFile(String configFile) {
        this.configFile = configFile;
    }    
}
