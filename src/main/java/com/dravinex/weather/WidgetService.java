/*
 * Fetches a city's multi-day forecast from a remote XML feed on a background worker, stores it,
 * and reports the outcome. onHandleIntent picks the city from the intent extra, from config, or
 * through a location lookup in locate, and hands it to updateData. updateData checks the network,
 * calls getDravinexData to download and parse the document into a WeatherData, then saves the
 * result to WeatherDb and the shared config list. On success it may refresh widgets and run
 * checkWeatherChange, which compares today with tomorrow and shows at most one notification per
 * call. Results reach UpdateHandler.doNotify tagged with a success, no-data or fail state, and the
 * static load_success flag records whether the latest fetch failed.
 */
package com.dravinex.weather;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dravinex.util.WeatherDb;
import com.dravinex.util.log.Log;
import com.dravinex.weather.widget.Widget;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * As an IntentService it queues intents and handles them one at a time on a single worker thread,
 * so the blocking network fetch and the wait in locate do not stall the UI thread.
 */
public class WidgetService extends IntentService {
    /**
     * Serves both as the worker thread name passed to super and as the log tag.
     */
    private static final String TAG = "WS";

    /**
     * Intent action that triggers a forecast refresh; the city comes from EXTRA_CITY or, when that
     * extra is absent, from the configured city.
     */
    public static final String ACTION_UPDATE_DATA = "com.dravinex.weather.updateData";

    public static final String READ_WEATHER = "com.dravinex.weather.readweather";

    /**
     * Shared across the process: each fetch resets it to true before downloading and sets it false
     * on a network error or a parse failure, so it reflects only the most recent attempt.
     */
    public static boolean load_success = true;

    /**
     * Intent action that runs only the location lookup and passes the resulting city name,
     * possibly null, to UpdateHandler.locatCallBack.
     */
    public static final String ACTIVITY_LOCAT = "com.dravinex.weather.activity.locat";

    /**
     * Extra key holding the city name to refresh; a missing value makes onHandleIntent fall back
     * to the configured city.
     */
    public static final String EXTRA_CITY = "city";

    /**
     * Shared configuration holding the city list, the reminder city index and the isWeatherChange
     * flag that the methods below read and write.
     */
    private Config config = Config.getConfig(this);

    /**
     * The system instantiates services through a no-argument constructor; this one only passes the
     * worker thread name.
     */
    public WidgetService() {
        super(TAG);
    }

    /**
     * Compares today's and tomorrow's entries and shows one notification when tomorrow brings a
     * new kind of weather, a temperature swing of 5 degrees or more, or a wind level above 5. When
     * a rule fires after an earlier one has matched, the specific text is replaced by the generic
     * weather_change_text, so several triggers yield one combined message. Runs only while
     * config.isWeatherChange is set, and clears that flag after notifying.
     */
    private void checkWeatherChange(WeatherData data) {
        if (!config.isWeatherChange) {
            return;
        }
        WeatherData.Weather today = data.weathers[WeatherData.TODAY];
        WeatherData.Weather tommorow = data.weathers[WeatherData.TOMMORROW];
        boolean changed = false;
        String text = null;
        String title = null;
        // The first four entries of this array are tested in order and pair with the rain, snow,
        // fog and sand-storm texts; the array needs at least four items for the lookups below.
        String[] weather_type = getResources().getStringArray(R.array.weather_type);
        // A missing day, or a day without a description, ends the check with no notification, so
        // temperature and wind are not examined either.
        if (today == null || tommorow == null || today.description == null || tommorow.description == null) {
            return;
        }
        // A type counts as new only when tomorrow's description contains it and today's does not;
        // the chain stops at the first match, so if tomorrow adds both the first and second types
        // only the first message is used.
        if (!today.description.contains(weather_type[0])
                && tommorow.description.contains(weather_type[0])) {
            changed = true;
            text = getString(R.string.weather_change_rain);
            title = getString(R.string.weather_change_title);
        } else if (!today.description.contains(weather_type[1])
                && tommorow.description.contains(weather_type[1])) {
            changed = true;
            text = getString(R.string.weather_change_snow);
            title = getString(R.string.weather_change_title);
        } else if (!today.description.contains(weather_type[2])
                && tommorow.description.contains(weather_type[2])) {
            changed = true;
            text = getString(R.string.weather_change_fog);
            title = getString(R.string.weather_change_title);
        } else if (!today.description.contains(weather_type[3])
                && tommorow.description.contains(weather_type[3])) {
            changed = true;
            text = getString(R.string.weather_change_sand_storm);
            title = getString(R.string.weather_change_title);
        }
        // Each bound is compared only when both days hold a valid value. Example: today's max of
        // 20 and tomorrow's max of 14 differ by 6, which is at least 5, so this fires even when
        // the minimums are equal.
        if ((today.maxTemperature != WeatherData.INVALID_TEMPERATURE && tommorow.maxTemperature != WeatherData.INVALID_TEMPERATURE
                && Math.abs(today.maxTemperature - tommorow.maxTemperature) >= 5)
                || (today.minTemperature != WeatherData.INVALID_TEMPERATURE && tommorow.minTemperature != WeatherData.INVALID_TEMPERATURE
                && Math.abs(today.minTemperature - tommorow.minTemperature) >= 5)) {
            // A weather type already matched, so the message switches to the generic combined
            // text.
            if (changed) {
                text = getString(R.string.weather_change_text);
                title = getString(R.string.weather_change_title);
            } else {
                // Formats tomorrow's max and min into the temperature message.
                text = getString(R.string.temperature_change_text, tommorow.maxTemperature,
                        tommorow.minTemperature);
                title = getString(R.string.temperature_change_title);
            }
            changed = true;
        }
        try {
            // Wind is judged on tomorrow's level alone; the value 9999 is skipped, and a level of
            // 5 does not fire while 6 does.
            if (tommorow.windSpeed != 9999 && tommorow.windSpeed > 5) {
                if (changed) {
                    text = getString(R.string.weather_change_text);
                    title = getString(R.string.weather_change_title);
                } else {
                    text = getString(R.string.wind_change_text, tommorow.wind);
                    title = getString(R.string.wind_change_title);
                }
                changed = true;
            }
        } catch (Exception e) {
            // Any exception from the wind check is only logged, and a notification built by the
            // earlier rules still goes out.
            Log.e(TAG, "tommorow.windSpeed Exception", e);
        }
        if (changed) {
            // The notification carries relCity, the name actually used for the request, rather
            // than the configured label.
            new NM(this).showWeatherChange(text, title, data.relCity, title == null ? false : true);
            // Records the time of this notification through a fresh Config lookup; clearing the
            // flag afterwards keeps later refreshes quiet until it is set again.
            Config.getConfig(this).refreshLastWeatherChange();
            config.isWeatherChange = false;
        }
    }

    /**
     * Starts a location request and blocks on this object's monitor for up to 30 seconds. The
     * method is synchronized because wait requires holding the lock; wait releases it while
     * blocked, so a notify on this service from another thread ends the wait early, otherwise the
     * timeout expires. Returns null when no LocationEx was produced or the wait was interrupted.
     */
    private synchronized String locate() {
        String city = null;
        App app = App.getApp();
        app.startLocate(this);
        try {
            wait(30000);
            // Only a LocationEx carries a city name; any other location type, or none at all,
            // leaves city null.
            if (app.lastLocation instanceof Locate.LocationEx) {
                city = ((Locate.LocationEx) app.lastLocation).getCity();
                // Removes the s_city resource text only when it ends the name; it is placed inside
                // a regular expression, so any regex metacharacters in it take effect.
                city = city.replaceAll(getString(R.string.s_city) + "$", "");
            }
        } catch (InterruptedException e) {
            Log.v(TAG, "Interrupted.", e);
        }
        // Location updates are stopped on every exit, including after an interruption.
        app.stopLocate();
        return city;
    }

    /**
     * Counts any non-null active network entry as ready without asking whether it is connected;
     * updateData turns a false result into an IOException so a missing network ends as STATE_FAIL.
     */
    private boolean isNetworkReady() throws IOException {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        Log.v(TAG, "Active connection: " + ni);
        return ni != null;
    }

    /**
     * Applied separately to connecting and to reading, so one request may take up to about two
     * minutes in total.
     */
    private static final int TIMEOUT = 60 * 1000;

    /**
     * Downloads the forecast XML for data.relCity and fills data.weathers with one Weather per
     * day, plus current values on data itself. Tag names ending in a digit from 0 to 6 write to
     * the matching array index, so WEATHER_DAY_NUM below 7 makes those tags fail the parse.
     * Network errors mark failure and are rethrown; any other error, such as a malformed number,
     * is logged and only marks failure. data.hasData ends false whenever today's description was
     * never set.
     */
    private void getDravinexData(WeatherData data) throws IOException {
        Log.v(TAG, "dravinex getData:" + data.relCity);
        // A fresh array replaces any previous forecast, so nothing from an earlier fetch survives
        // in data.
        data.weathers = new WeatherData.Weather[WeatherData.WEATHER_DAY_NUM];
        try {
            // Both flags start out true and are lowered by the catch blocks or by the final
            // description check.
            load_success = true;
            data.hasData = true;
            // Every slot is filled before parsing, so tag handlers can write to any index in any
            // order without a null check.
            for (int i = 0; i < WeatherData.WEATHER_DAY_NUM; i++) {
                data.weathers[i] = new WeatherData.Weather();
            }
            DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
            DocumentBuilder dombuilder = domfac.newDocumentBuilder();
            // City and device ID are URL-encoded as UTF-8, while the channel id resource is
            // appended as it is.
            URLConnection connection = new URL("http://weather.example/android/weather.aspx"
                    + "?city=" + URLEncoder.encode(data.relCity, "utf-8") + "&channelid="
                    + getString(R.string.channel_id) + "&deviceid="
                    + URLEncoder.encode(App.deviceID, "utf-8")).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);

            // Parsing consumes the whole response stream; a connection or read failure surfaces
            // here as an IOException and goes to the rethrowing catch.
            Document doc = dombuilder.parse(connection.getInputStream());
            Element root = doc.getDocumentElement();
            // Takes the root's child at index 1; text nodes count in this list, so with whitespace
            // before the first tag index 0 is that text and index 1 the first element. If the root
            // has fewer than two children, item returns null, the next call throws, and the
            // general catch marks failure.
            Node grandFather = root.getChildNodes().item(1);
            Node child = grandFather.getFirstChild();
            while (child != null) {
                // Skips text, comments and empty elements, so every handler below can read
                // getFirstChild without a null check.
                if (child.getNodeType() != Node.ELEMENT_NODE || child.getFirstChild() == null) {
                    child = child.getNextSibling();
                    continue;
                }
                // Tags are matched by exact name; unknown tags fall through all branches and are
                // ignored.
                if (child.getNodeName().equals("warning")) {
                    data.weathers[WeatherData.TODAY].hint = child.getFirstChild().getNodeValue();
                } else if (child.getNodeName().equals("temp0")) {
                    String temp = child.getFirstChild().getNodeValue();
                    // Strips the degree sign and splits on the tilde. Example: "25℃~18℃" gives max
                    // 25, min 18 and mean (25+18)>>1 = 21; the shift rounds toward negative
                    // infinity, so -3 and -8 give a mean of -6.
                    String[] temperature = temp.replaceAll("℃", "").split("~");
                    // Two parts form a range in either order, the larger becoming the max; a
                    // single value, for this day and day 1 only, is stored as the minimum while
                    // max and mean keep their defaults.
                    if (temperature.length == 2) {
                        if (Integer.valueOf(temperature[0]) > Integer.valueOf(temperature[1])) {
                            data.weathers[0].maxTemperature = Integer.valueOf(temperature[0]);
                            data.weathers[0].minTemperature = Integer.valueOf(temperature[1]);
                        } else {
                            data.weathers[0].maxTemperature = Integer.valueOf(temperature[1]);
                            data.weathers[0].minTemperature = Integer.valueOf(temperature[0]);
                        }
                        data.weathers[0].meantemperature = (data.weathers[0].maxTemperature + data.weathers[0].minTemperature) >> 1;
                    } else
                        data.weathers[0].minTemperature = Integer.valueOf(temperature[0]);
                } else if (child.getNodeName().equals("temp1")) {
                    String temp = child.getFirstChild().getNodeValue();
                    String[] temperature = temp.replaceAll("℃", "").split("~");
                    if (temperature.length == 2) {
                        if (Integer.valueOf(temperature[0]) > Integer.valueOf(temperature[1])) {
                            data.weathers[1].maxTemperature = Integer.valueOf(temperature[0]);
                            data.weathers[1].minTemperature = Integer.valueOf(temperature[1]);
                        } else {
                            data.weathers[1].maxTemperature = Integer.valueOf(temperature[1]);
                            data.weathers[1].minTemperature = Integer.valueOf(temperature[0]);
                        }
                        data.weathers[1].meantemperature = (data.weathers[1].maxTemperature + data.weathers[1].minTemperature) >> 1;
                    } else
                        data.weathers[1].minTemperature = Integer.valueOf(temperature[0]);
                } else if (child.getNodeName().equals("temp2")) {
                    String temp = child.getFirstChild().getNodeValue();
                    String[] temperature = temp.replaceAll("℃", "").split("~");
                    // From day 2 onward a value without a tilde is ignored and the day keeps its
                    // default temperatures.
                    if (temperature.length == 2) {
                        if (Integer.valueOf(temperature[0]) > Integer.valueOf(temperature[1])) {
                            data.weathers[2].maxTemperature = Integer.valueOf(temperature[0]);
                            data.weathers[2].minTemperature = Integer.valueOf(temperature[1]);
                        } else {
                            data.weathers[2].maxTemperature = Integer.valueOf(temperature[1]);
                            data.weathers[2].minTemperature = Integer.valueOf(temperature[0]);
                        }
                        data.weathers[2].meantemperature = (data.weathers[2].maxTemperature + data.weathers[2].minTemperature) >> 1;
                    }
                } else if (child.getNodeName().equals("temp3")) {
                    String temp = child.getFirstChild().getNodeValue();
                    String[] temperature = temp.replaceAll("℃", "").split("~");
                    if (temperature.length == 2) {
                        if (Integer.valueOf(temperature[0]) > Integer.valueOf(temperature[1])) {
                            data.weathers[3].maxTemperature = Integer.valueOf(temperature[0]);
                            data.weathers[3].minTemperature = Integer.valueOf(temperature[1]);
                        } else {
                            data.weathers[3].maxTemperature = Integer.valueOf(temperature[1]);
                            data.weathers[3].minTemperature = Integer.valueOf(temperature[0]);
                        }
                        data.weathers[3].meantemperature = (data.weathers[3].maxTemperature + data.weathers[3].minTemperature) >> 1;
                    }
                } else if (child.getNodeName().equals("temp4")) {
                    String temp = child.getFirstChild().getNodeValue();
                    String[] temperature = temp.replaceAll("℃", "").split("~");
                    if (temperature.length == 2) {
                        if (Integer.valueOf(temperature[0]) > Integer.valueOf(temperature[1])) {
                            data.weathers[4].maxTemperature = Integer.valueOf(temperature[0]);
                            data.weathers[4].minTemperature = Integer.valueOf(temperature[1]);
                        } else {
                            data.weathers[4].maxTemperature = Integer.valueOf(temperature[1]);
                            data.weathers[4].minTemperature = Integer.valueOf(temperature[0]);
                        }
                        data.weathers[4].meantemperature = (data.weathers[4].maxTemperature + data.weathers[4].minTemperature) >> 1;
                    }
                } else if (child.getNodeName().equals("temp5")) {
                    String temp = child.getFirstChild().getNodeValue();
                    String[] temperature = temp.replaceAll("℃", "").split("~");
                    if (temperature.length == 2) {
                        if (Integer.valueOf(temperature[0]) > Integer.valueOf(temperature[1])) {
                            data.weathers[5].maxTemperature = Integer.valueOf(temperature[0]);
                            data.weathers[5].minTemperature = Integer.valueOf(temperature[1]);
                        } else {
                            data.weathers[5].maxTemperature = Integer.valueOf(temperature[1]);
                            data.weathers[5].minTemperature = Integer.valueOf(temperature[0]);
                        }
                        data.weathers[5].meantemperature = (data.weathers[5].maxTemperature + data.weathers[5].minTemperature) >> 1;
                    }
                } else if (child.getNodeName().equals("temp6")) {
                    String temp = child.getFirstChild().getNodeValue();
                    String[] temperature = temp.replaceAll("℃", "").split("~");
                    if (temperature.length == 2) {
                        if (Integer.valueOf(temperature[0]) > Integer.valueOf(temperature[1])) {
                            data.weathers[6].maxTemperature = Integer.valueOf(temperature[0]);
                            data.weathers[6].minTemperature = Integer.valueOf(temperature[1]);
                        } else {
                            data.weathers[6].maxTemperature = Integer.valueOf(temperature[1]);
                            data.weathers[6].minTemperature = Integer.valueOf(temperature[0]);
                        }
                        data.weathers[6].meantemperature = (data.weathers[6].maxTemperature + data.weathers[6].minTemperature) >> 1;
                    }
                } else if (child.getNodeName().equals("weather0")) {
                    String temp = child.getFirstChild().getNodeValue();
                    data.weathers[0].description = temp;
                    // Splits on the s_turn resource, which String.split treats as a regular
                    // expression; without a split both the day and night texts get the whole
                    // description. For days 0 to 3 any parts after the second are dropped.
                    String[] weather = temp.split(getString(R.string.s_turn));
                    if (weather.length > 1) {
                        // 有区分白天晚上天气,前面为白天,后面为夜晚
                        data.weathers[0].dayDescription = weather[0];
                        data.weathers[0].nightDescription = weather[1];
                    } else {
                        data.weathers[0].dayDescription = temp;
                        data.weathers[0].nightDescription = temp;
                    }
                } else if (child.getNodeName().equals("weather1")) {
                    String temp = child.getFirstChild().getNodeValue();
                    data.weathers[1].description = temp;
                    // 转形式
                    String[] weather = temp.split(getString(R.string.s_turn));
                    if (weather.length > 1) {
                        data.weathers[1].dayDescription = weather[0];
                        data.weathers[1].nightDescription = weather[1];
                    } else {
                        data.weathers[1].dayDescription = temp;
                        data.weathers[1].nightDescription = temp;
                    }
                } else if (child.getNodeName().equals("weather2")) {
                    String temp = child.getFirstChild().getNodeValue();
                    data.weathers[2].description = temp;
                    // 转形式
                    String[] weather = temp.split(getString(R.string.s_turn));
                    if (weather.length > 1) {
                        data.weathers[2].dayDescription = weather[0];
                        data.weathers[2].nightDescription = weather[1];
                    } else {
                        data.weathers[2].dayDescription = temp;
                        data.weathers[2].nightDescription = temp;
                    }
                } else if (child.getNodeName().equals("weather3")) {
                    String temp = child.getFirstChild().getNodeValue();
                    data.weathers[3].description = temp;
                    // 转形式
                    String[] weather = temp.split(getString(R.string.s_turn));
                    if (weather.length > 1) {
                        data.weathers[3].dayDescription = weather[0];
                        data.weathers[3].nightDescription = weather[1];
                    } else {
                        data.weathers[3].dayDescription = temp;
                        data.weathers[3].nightDescription = temp;
                    }
                } else if (child.getNodeName().equals("weather4")) {
                    String temp = child.getFirstChild().getNodeValue();
                    data.weathers[4].description = temp;
                    // 转形式
                    String[] weather = temp.split(getString(R.string.s_turn));
                    if (weather.length > 1) {
                        data.weathers[4].dayDescription = weather[0];
                        // Days 4 to 6 take the last part as the night text, so a description with
                        // three parts gives the third as night here, whereas days 0 to 3 use the
                        // second.
                        data.weathers[4].nightDescription = weather[weather.length - 1];
                    } else {
                        data.weathers[4].dayDescription = temp;
                        data.weathers[4].nightDescription = temp;
                    }
                } else if (child.getNodeName().equals("weather5")) {
                    String temp = child.getFirstChild().getNodeValue();
                    data.weathers[5].description = temp;
                    // 转形式
                    String[] weather = temp.split(getString(R.string.s_turn));
                    if (weather.length > 1) {
                        data.weathers[5].dayDescription = weather[0];
                        data.weathers[5].nightDescription = weather[weather.length - 1];
                    } else {
                        data.weathers[5].dayDescription = temp;
                        data.weathers[5].nightDescription = temp;
                    }
                } else if (child.getNodeName().equals("weather6")) {
                    String temp = child.getFirstChild().getNodeValue();
                    data.weathers[6].description = temp;
                    // 转形式
                    String[] weather = temp.split(getString(R.string.s_turn));
                    if (weather.length > 1) {
                        data.weathers[6].dayDescription = weather[0];
                        data.weathers[6].nightDescription = weather[weather.length - 1];
                    } else {
                        data.weathers[6].dayDescription = temp;
                        data.weathers[6].nightDescription = temp;
                    }
                } else if (child.getNodeName().equals("wind0")) {
                    // Wind text is stored as received; checkWeatherChange inserts tomorrow's into
                    // the wind message.
                    data.weathers[0].wind = child.getFirstChild().getNodeValue();
                } else if (child.getNodeName().equals("wind1")) {
                    data.weathers[1].wind = child.getFirstChild().getNodeValue();
                } else if (child.getNodeName().equals("wind2")) {
                    data.weathers[2].wind = child.getFirstChild().getNodeValue();
                } else if (child.getNodeName().equals("wind3")) {
                    data.weathers[3].wind = child.getFirstChild().getNodeValue();
                } else if (child.getNodeName().equals("wind4")) {
                    data.weathers[4].wind = child.getFirstChild().getNodeValue();
                } else if (child.getNodeName().equals("wind5")) {
                    data.weathers[5].wind = child.getFirstChild().getNodeValue();
                } else if (child.getNodeName().equals("wind6")) {
                    data.weathers[6].wind = child.getFirstChild().getNodeValue();
                } else if (child.getNodeName().equals("windlevel0")) {
                    // Integer.valueOf throws on non-numeric text, which aborts the whole parse
                    // through the general catch and marks the fetch failed.
                    data.weathers[0].windSpeed = Integer
                            .valueOf(child.getFirstChild().getNodeValue());
                } else if (child.getNodeName().equals("windlevel1")) {
                    data.weathers[1].windSpeed = Integer
                            .valueOf(child.getFirstChild().getNodeValue());
                } else if (child.getNodeName().equals("windlevel2")) {
                    data.weathers[2].windSpeed = Integer
                            .valueOf(child.getFirstChild().getNodeValue());
                } else if (child.getNodeName().equals("windlevel3")) {
                    data.weathers[3].windSpeed = Integer
                            .valueOf(child.getFirstChild().getNodeValue());
                } else if (child.getNodeName().equals("windlevel4")) {
                    data.weathers[4].windSpeed = Integer
                            .valueOf(child.getFirstChild().getNodeValue());
                } else if (child.getNodeName().equals("windlevel5")) {
                    data.weathers[5].windSpeed = Integer
                            .valueOf(child.getFirstChild().getNodeValue());
                } else if (child.getNodeName().equals("windlevel6")) {
                    data.weathers[6].windSpeed = Integer
                            .valueOf(child.getFirstChild().getNodeValue());
                } else if (child.getNodeName().equals("tempNow")) {
                    // 当前温度
                    data.temperatureNow = Integer.valueOf(child.getFirstChild().getNodeValue());
                } else if (child.getNodeName().equals("shidu")) {
                    // 湿度
                    data.weathers[WeatherData.TODAY].shidu = child.getFirstChild().getNodeValue();
                } else if (child.getNodeName().equals("winNow")) {
                    // Current wind values are kept as text on data itself, not on a day entry.
                    data.windNow = child.getFirstChild().getNodeValue();
                } else if (child.getNodeName().equals("windF")) {
                    data.windF = child.getFirstChild().getNodeValue();
                }
                // pm2.5
                else if (child.getNodeName().equals("PMData")) {
                    // PM values are attached to today's entry only.
                    data.weathers[WeatherData.TODAY].setPm25(child.getFirstChild().getNodeValue());
                } else if (child.getNodeName().equals("PMsuggest")) {
                    data.weathers[WeatherData.TODAY].pm25Hint = child.getFirstChild().getNodeValue();
                }
                // 获取相对时间
                else if (child.getNodeName().equals("RelTime")) {
                    data.relTime = child.getFirstChild().getNodeValue();
                }
                // 获取完整时间,通过这个来设置具体日期
                else if (child.getNodeName().equals("tdtime")) {
                    // The first two entries of this array become hyphens and the third is removed,
                    // so the text must reduce to three hyphen-separated numbers or the indexing
                    // below throws.
                    String[] year_month_day = getResources().getStringArray(
                            R.array.weather_date_unit);
                    String stime = child.getFirstChild().getNodeValue();
                    stime = stime.replace(year_month_day[0], "-");
                    stime = stime.replace(year_month_day[1], "-");
                    stime = stime.replace(year_month_day[2], "");
                    String[] time = stime.split("-");
                    // The Date constructor used here takes years since 1900 and a zero-based
                    // month, and gives midnight of that day in the device's default time zone.
                    long ms = new Date(Integer.valueOf(time[0]) - 1900,
                            Integer.valueOf(time[1]) - 1, Integer.valueOf(time[2])).getTime();
                    for (int i = 0; i < WeatherData.WEATHER_DAY_NUM; i++) {
                        // Dates start one day before the feed date: index 0 gets that date minus
                        // ONE_DAY_MS, index 1 the feed date itself, and index 6 five days after
                        // it.
                        data.weathers[i].date = new Date(ms + ((i - 1) * WeatherData.ONE_DAY_MS));
                    }
                } else if (child.getNodeName().equals("intime")) {
                    // Fields are read at fixed character positions, so the text must be
                    // zero-padded exactly as in the pattern; shorter text throws and fails the
                    // whole parse.
                    String s = child.getFirstChild().getNodeValue();
                    // yyyy-MM-dd HH:mm:ss
                    data.publishDate = new Date(Integer.valueOf(s.substring(0, 4)) - 1900,
                            Integer.valueOf(s.substring(5, 7)) - 1, // month
                            // 属性范围为 0 到 11
                            Integer.valueOf(s.substring(8, 10)), // date
                            Integer.valueOf(s.substring(11, 13)), // hour
                            Integer.valueOf(s.substring(14, 16)), // minute
                            Integer.valueOf(s.substring(17, 19)));// second
                    Log.v(TAG, "" + data.publishDate);
                }
                // Advancing after the branch chain moves the loop on for handled and unhandled
                // tags alike.
                child = child.getNextSibling();
            }
            // A current temperature from the feed overrides today's mean computed from the range,
            // so the range midpoint is only a fallback.
            if (data.temperatureNow != WeatherData.INVALID_TEMPERATURE) {
                data.weathers[WeatherData.TODAY].meantemperature = data.temperatureNow;
            }
            Log.v(TAG, "dravinex weather:" + data.descriptionNow + "," + data.temperatureNow + ","
                    + data.weathers[WeatherData.TODAY].pm25Hint);
        } catch (IOException ex) {
            // Marks failure and rethrows so updateData reports STATE_FAIL rather than
            // STATE_NO_DATA.
            data.hasData = false;
            load_success = false;
            throw ex;
        } catch (Exception e) {
            // Parse, number or index errors stop at the failing element; values set before it stay
            // in data, but hasData is false, so updateData treats the result as no data.
            Log.v(TAG, "解析天气失败", e);
            data.hasData = false;
            load_success = false;
        }
        // Runs after success and after a swallowed error alike; a feed that never sent weather0
        // counts as no data even if other fields parsed.
        if (data.weathers[WeatherData.TODAY].description == null) {
            data.hasData = false;
        }
    }

    /**
     * Refreshes one configured city and reports the result. Returns without notifying when the
     * city is null, is not in the config list, or stops being tracked during the fetch; every
     * other path, network failure included, hands the WeatherData to UpdateHandler.doNotify with
     * its state set.
     */
    private void updateData(String city) {
        WeatherData data = new WeatherData();
        // Starts as failed, so any notify sent before a later step raises it reports failure.
        data.state = WeatherData.STATE_FAIL;
        if (city == null) {
            Log.v(TAG, "city is null");
            return;
        }
        // data.city keeps the label as configured, even the auto-locate label, while relCity holds
        // the name used for the request; lookups against the config always use data.city.
        data.city = city;
        Log.v(TAG, "activity Update data for " + city);
        int city_index = config.getCityIndex(city);
        if (city_index == -1) {
            return;
        }

        try {
            // Treating no network like a failed download sends it down the IOException path to
            // STATE_FAIL and a notify.
            if (!isNetworkReady()) {
                throw new IOException("No network.");
            }
            // The auto-locate entry is a label compared to the auto_locate resource; its real city
            // comes from locate, which may block for up to 30 seconds.
            if (getString(R.string.auto_locate).equals(city)) {
                // 自动定位
                city = locate();
                data.relCity = city;
                if (city == null) {
                    Log.v(TAG, "After locate, city is null");
                    // A failed lookup is reported at once with STATE_FAIL and the download is
                    // skipped.
                    UpdateHandler.getSelf(this).doNotify(data);
                    return;
                } else {
                    Log.v(TAG, "After locate, city is " + city);
                }
            }
            data.relCity = city;
            // Throws only IOException; other failures show up as hasData being false.
            getDravinexData(data);
            if (!data.hasData) {
                data.state = WeatherData.STATE_NO_DATA;
                Log.v(TAG, "After load data,length == 0");
            } else {
                data.state = WeatherData.STATE_SUCCESS;
                // The index is looked up again after the download, so the set below uses the
                // position the city holds now, and a city removed meanwhile yields -1.
                city_index = config.getCityIndex(data.city);
                // Results are saved only while UpdateHandler still marks the city as updating;
                // otherwise the method returns without notifying.
                if (UpdateHandler.getSelf(this).isupdating(data.city) && city_index != -1) {
                    data.updateDate = new Date();
                    // Stamps the local update time, then saves to the database and replaces the
                    // in-memory entry at the same index.
                    WeatherDb.saveWeather(this, data);
                    config.data_list.set(city_index, data);
                    // Widgets are redrawn only when this is the selected city, and
                    // checkWeatherChange runs only for the reminder city.
                    if (data.city.equals(Config.getConfig(this).getCity())) {
                        Widget.updateAllWidgetData(this);
                    }
                    if (config.getRemindCityIndex() == city_index) {
                        checkWeatherChange(data);
                    }
                } else {
                    Log.v(TAG, "city_index:" + city_index + "  delete");
                    return;
                }
            }
        } catch (IOException ex) {
            Log.v(TAG, "Network error.", ex);
            // Clearing the shared flag here also covers the no-network case, which never reaches
            // getDravinexData.
            load_success = false;
            data.state = WeatherData.STATE_FAIL;
        }
        // Success, no-data and fail results are all sent here; receivers tell them apart by
        // data.state.
        UpdateHandler.getSelf(this).doNotify(data);
    }

    /**
     * Called on the worker thread once per queued intent; any action other than the two handled is
     * ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v(TAG, "onHandleIntent " + intent);
        String action = intent.getAction();
        if (ACTION_UPDATE_DATA.equals(action)) {
            String city = intent.getStringExtra(EXTRA_CITY);
            // Only the fallback city is marked as updating here; since updateData stores a result
            // only while UpdateHandler reports the city as updating, a city passed in the extra
            // must already be marked for its result to be saved.
            if (city == null) {
                city = config.getCity();
                // config.getCity may return null, in which case updateData logs and returns
                // without notifying.
                if (city != null) {
                    UpdateHandler.getSelf(this).addUpdating(city);
                }
            }
            updateData(city);
        } else if (ACTIVITY_LOCAT.equals(action)) {
            // 自动定位
            String city = locate();
            UpdateHandler.getSelf(this).locatCallBack(city);
        }
    }
}
