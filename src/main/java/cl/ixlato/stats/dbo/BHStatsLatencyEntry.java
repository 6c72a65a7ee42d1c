/*
 * Carries one latency-statistics row: an application id, a statistics code, and min, max, average,
 * 25th and 75th percentile values as BigDecimal. BHStatsDAO.insertSystemLatencyEntries reads the
 * id, code and five values to bind one batch row per entry. It does not read systemStatsId or the
 * timestamp. Every field starts null and is filled only through the setters.
 */
package cl.ixlato.stats.dbo;

import java.math.BigDecimal;
import java.util.Date;

public class BHStatsLatencyEntry {

    /**
     * Not read by the DAO's insert.
     */
    private Integer systemStatsId;
    private String systemStatsCode;
    /**
     * Must be non-null before insertion, since the DAO unboxes it with setInt.
     */
    private Integer appId;
    private Date systemStatsTimestamp;

    /**
     * Bound as parameters 3 to 7 of the latency insert, in min, max, avg, pct25, pct75 order.
     */
    private BigDecimal systemStatsMin;
    private BigDecimal systemStatsMax;
    private BigDecimal systemStatsAvg;
    private BigDecimal systemStatsPct25;
    private BigDecimal systemStatsPct75;

    public BHStatsLatencyEntry() {
  
    }

    public Integer getSystemStatsId() {
        return systemStatsId;
    }

    public void setSystemStatsId(Integer systemStatsId) {
        this.systemStatsId = systemStatsId;
    }

    public String getSystemStatsCode() {
        return systemStatsCode;
    }

    public void setSystemStatsCode(String systemStatsCode) {
        this.systemStatsCode = systemStatsCode;
    }

    public Integer getAppId() {
        return appId;
    }

    public void setAppId(Integer appId) {
        this.appId = appId;
    }

    public Date getSystemStatsTimestamp() {
        return systemStatsTimestamp;
    }

    public void setSystemStatsTimestamp(Date systemStatsTimestamp) {
        this.systemStatsTimestamp = systemStatsTimestamp;
    }

    public BigDecimal getSystemStatsMin() {
        return systemStatsMin;
    }

    public void setSystemStatsMin(BigDecimal systemStatsMin) {
        this.systemStatsMin = systemStatsMin;
    }

    public BigDecimal getSystemStatsMax() {
        return systemStatsMax;
    }

    public void setSystemStatsMax(BigDecimal systemStatsMax) {
        this.systemStatsMax = systemStatsMax;
    }

    public BigDecimal getSystemStatsAvg() {
        return systemStatsAvg;
    }

    public void setSystemStatsAvg(BigDecimal systemStatsAvg) {
        this.systemStatsAvg = systemStatsAvg;
    }

    public BigDecimal getSystemStatsPct25() {
        return systemStatsPct25;
    }

    public void setSystemStatsPct25(BigDecimal systemStatsPct25) {
        this.systemStatsPct25 = systemStatsPct25;
    }

    public BigDecimal getSystemStatsPct75() {
        return systemStatsPct75;
    }

    public void setSystemStatsPct75(BigDecimal systemStatsPct75) {
        this.systemStatsPct75 = systemStatsPct75;
    }
}
