/*
 * Reads daily open, high, low and close prices from a fixed CSV path into a map keyed by trading
 * date, and answers with the previous weekday's closing price from that map. getYesterdayClosing
 * reloads the file on every call, finds the most recent weekday before today through
 * getPreviousWorkingDay, and looks that date up. Both loaders write into the same map, so a date
 * seen again replaces its earlier entry.
 */
package com.belremex.strategy.utils;

import com.belremex.common.Clock;
import com.belremex.common.util.TimeUtil;
import com.belremex.strategy.multiinstrument.trend.OCHL;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jfree.util.Log;

public class FileDMAHelper implements IDMAHelper {

    /**
     * Keyed by the date parsed from each CSV row; entries build up across loads and are never
     * removed here.
     */
    protected Map<Date, OCHL> historicalOchls = new HashMap<Date, OCHL>();
    /**
     * Matches dates such as 05-Jan-2015, with month abbreviations read in the default locale.
     */
    DateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
    
    @Override
    public double getYesterdayClosing(String symbol) {
        
        // The file is read again on each call, so changes to it take effect without a restart.
        loadTestData();
        Date previousWorkingDay = getPreviousWorkingDay();
        // A weekday missing from the file, such as a holiday, gives 0 rather than an error; the
        // lookup needs the key to equal the parsed CSV date to the millisecond.
        if (!historicalOchls.isEmpty() 
                && historicalOchls.containsKey(previousWorkingDay)) {
            OCHL ochl = historicalOchls.get(previousWorkingDay);
            return ochl.getClose();
        }
        return 0;
    }

    /**
     * Only Saturdays and Sundays are skipped: on a Monday the loop steps back through Sunday and
     * Saturday to Friday, and on a Tuesday it stops at Monday after one step.
     */
    public Date getPreviousWorkingDay() {
        
        Date date = TimeUtil.getOnlyDate(Clock.getInstance().now());
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        
        int dayOfWeek;

        // step back until a weekday is reached
        do {
            cal.add(Calendar.DAY_OF_MONTH, -1);
            dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        } while (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY);

        return cal.getTime();
    }
    
    public void loadTestData() {
        try {

            String fileName = "C:\\traderdata\\data.csv";
            Path file = Paths.get(fileName);
            
            if (file == null) {
                return;
            }
            Charset charset = StandardCharsets.UTF_8;
            String line = null;
            try (BufferedReader reader = Files.newBufferedReader(file, charset)) {
                // skip header line
                line = reader.readLine();
                while ((line = reader.readLine()) != null) {
                    String[] lineParts = line.split(",");
                    // Rows with fewer than seven comma-separated fields are skipped; field 1 holds
                    // the date and fields 3 to 6 hold open, high, low and close.
                    if (lineParts.length < 7) {
                        continue;
                    }
                    try {
                        // Each value sits in double quotes, and element 1 of the split is the text
                        // between the first pair, so "12.5" splits into an empty string followed
                        // by 12.5.
                        String previousDate = lineParts[1].split("\"")[1];
                        double open = Double.parseDouble(lineParts[3].trim().split("\"")[1]);
                        double high = Double.parseDouble(lineParts[4].trim().split("\"")[1]);
                        double low = Double.parseDouble(lineParts[5].trim().split("\"")[1]);
                        double close = Double.parseDouble(lineParts[6].trim().split("\"")[1]);
                        // The constructor takes close before high and low, unlike the column
                        // order.
                        OCHL ochl = new OCHL(open, close, high, low);
                        try {
                            Date date = df.parse(previousDate);
                            historicalOchls.put(date, ochl);
                        } catch (ParseException e) {
                            // A row whose date doesn't fit the pattern is dropped without stopping
                            // the load.
                            continue;
                        }
                    } catch (NumberFormatException e) {
                        continue;
                    }
                }
            } catch (IOException x) {
                // A missing or unreadable file leaves the map as it was, so later lookups answer
                // from earlier loads or return 0.
                System.err.format("IOException: %s%n", x);
            }
        
            
            
        } catch (Exception e) {
            Log.info("Error:", e);
        }
    }
    
    /**
     * Parses a second file with the same column layout into the same map, so for a date present in
     * both files the row loaded last wins.
     */
    public void loadBhaveFile() {

        try {

            String fileName = "C:\\traderdata\\bhavcopy.csv";
            Path file = Paths.get(fileName);
            
            if (file == null) {
                return;
            }
            Charset charset = StandardCharsets.UTF_8;
            String line = null;
            try (BufferedReader reader = Files.newBufferedReader(file, charset)) {
                // skip header line
                line = reader.readLine();
                while ((line = reader.readLine()) != null) {
                    String[] lineParts = line.split(",");
                    if (lineParts.length < 7) {
                        continue;
                    }
                    try {
                        String previousDate = lineParts[1].split("\"")[1];
                        double open = Double.parseDouble(lineParts[3].trim().split("\"")[1]);
                        double high = Double.parseDouble(lineParts[4].trim().split("\"")[1]);
                        double low = Double.parseDouble(lineParts[5].trim().split("\"")[1]);
                        double close = Double.parseDouble(lineParts[6].trim().split("\"")[1]);
                        OCHL ochl = new OCHL(open, close, high, low);
                        try {
                            Date date = df.parse(previousDate);
                            historicalOchls.put(date, ochl);
                        } catch (ParseException e) {
                            continue;
                        }
                    } catch (NumberFormatException e) {
                        continue;
                    }
                }
            } catch (IOException x) {
                System.err.format("IOException: %s%n", x);
            }
        
            
            
        } catch (Exception e) {
            Log.info("Error:", e);
        }
    }
}
