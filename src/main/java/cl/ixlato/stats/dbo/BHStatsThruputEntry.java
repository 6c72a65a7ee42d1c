/*
 * Carries one throughput row: application id, throughput code, a BigDecimal count and a timestamp.
 * BHStatsDAO binds the id, code and count as one batch row, and its insert does not write the
 * timestamp.
 */
package cl.ixlato.stats.dbo;

import java.math.BigDecimal;
import java.util.Date;

public class BHStatsThruputEntry {

    /**
     * Must be non-null before insertion, since the DAO unboxes it with setInt.
     */
    private Integer appId;
    private String systemThruputCode;
    private BigDecimal systemThruputCount;
    private Date systemThruputTimestamp;

    public BHStatsThruputEntry() {

    }

    public Integer getAppId() {
        return appId;
    }

    public void setAppId(Integer appId) {
        this.appId = appId;
    }

    public String getSystemThruputCode() {
        return systemThruputCode;
    }

    public void setSystemThruputCode(String systemThruputCode) {
        this.systemThruputCode = systemThruputCode;
    }

    public BigDecimal getSystemThruputCount() {
        return systemThruputCount;
    }

    public void setSystemThruputCount(BigDecimal systemThruputCount) {
        this.systemThruputCount = systemThruputCount;
    }

    public Date getSystemThruputTimestamp() {
        return systemThruputTimestamp;
    }

    public void setSystemThruputTimestamp(Date systemThruputTimestamp) {
        this.systemThruputTimestamp = systemThruputTimestamp;
    }

    /**
     * Used by the DAO's trace logging and by its batch failure message; null fields print as the
     * text null.
     */
    @Override
    public String toString() {
        return "SystemStatsThruput{" + "appId=" + appId + ", systemThruputCode=" + systemThruputCode + ", systemThruputCount=" + systemThruputCount + ", systemThruputTimestamp=" + systemThruputTimestamp + '}';
    }
}
