/*
 * Stand-in for the app's web services, which cannot be had here: the MetaCloud (device registration,
 * firmware check and download, firmware-update status, configuration and event-log reports, data-source
 * register and search for sport teams and world-time cities) and the finance, weather and place services.
 * One HTTP server on 127.0.0.1 answers every call of the app's network.rest classes from a small data set
 * shipped below: it searches, looks up and computes its answers, and keeps every request it receives so
 * that a test can read them back. start() runs it in-process and points the app at it; main() runs it alone.
 */
package com.meta.mm.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

/**
 * All state is static: the request log, the device ids and the one running server are shared by
 * every caller in the JVM, so tests in one process see each other's requests until clearReceived
 * runs.
 */
public final class StandInServer {

    /** The system property that points the app's URLBuilderHelper at a server. */
    public static final String BASE_URL_PROPERTY = "com.meta.mm.baseUrl";

    /**
     * One mapper both parses POST bodies and serializes every JSON answer, and it is shared by the
     * handler threads.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Size of one page of place search results, as cut by page().
     */
    private static final int PAGE = 10;

    /** woeid|name|region|country|lat|lon|temp code humidity visibility(km) wind(km/h) direction|forecast code:high:low x5 */
    private static final String[] PLACES = {
            "2388929|Dallas|Texas|United States|32.78|-96.80|24 30 55 16.1 14 180|32:27:16 30:26:15 11:22:14 12:19:12 32:24:13",
            "564617|Espoo|Uusimaa|Finland|60.21|24.66|4 26 81 9.5 18 240|26:6:1 12:5:2 14:2:-2 28:4:0 34:6:1",
            "2459115|New York|New York|United States|40.71|-74.01|12 28 62 14.2 21 300|28:14:7 32:16:8 30:17:10 11:13:9 12:11:6",
            "2442047|Los Angeles|California|United States|34.05|-118.24|21 32 40 16.1 8 250|32:23:14 32:24:15 34:22:14 30:21:13 32:23:14",
            "2487956|San Francisco|California|United States|37.77|-122.42|15 20 84 4.8 22 270|20:16:11 30:17:11 32:18:12 30:17:11 20:15:10",
            "2379574|Chicago|Illinois|United States|41.88|-87.63|7 24 58 16.1 35 320|24:9:2 28:8:1 16:3:-2 30:6:0 32:10:3",
            "2490383|Seattle|Washington|United States|47.61|-122.33|9 12 88 8.0 13 200|12:10:6 11:11:7 28:12:6 30:13:7 12:10:6",
            "2367105|Boston|Massachusetts|United States|42.36|-71.06|6 26 70 12.9 26 40|26:8:2 14:4:-1 16:2:-3 30:7:1 32:9:2",
            "2450022|Miami|Florida|United States|25.76|-80.19|28 30 74 16.1 17 110|30:30:23 47:29:24 4:28:24 30:30:23 32:31:24",
            "2391279|Denver|Colorado|United States|39.74|-104.99|3 16 45 11.3 24 350|16:4:-5 14:2:-6 32:9:-2 34:12:0 30:10:-1",
            "2424766|Houston|Texas|United States|29.76|-95.37|26 28 78 14.5 12 160|28:28:20 4:27:21 11:25:19 30:27:18 32:28:19",
            "2357024|Atlanta|Georgia|United States|33.75|-84.39|19 34 60 16.1 10 220|34:22:12 30:23:13 39:21:14 12:18:12 32:20:11",
            "4118|Toronto|Ontario|Canada|43.65|-79.38|2 28 67 12.1 29 290|28:3:-3 14:1:-5 16:-1:-7 30:2:-4 32:4:-2",
            "9807|Vancouver|British Columbia|Canada|49.28|-123.12|8 12 90 6.4 11 150|12:9:5 11:9:4 28:10:5 12:8:4 30:9:3",
            "116545|Mexico City|Distrito Federal|Mexico|19.43|-99.13|22 30 38 9.7 9 60|30:24:10 32:25:11 47:23:12 30:24:11 32:25:10",
            "455827|Sao Paulo|Sao Paulo|Brazil|-23.55|-46.63|25 47 73 10.0 12 120|47:27:19 4:26:19 11:24:18 30:26:18 32:28:19",
            "468739|Buenos Aires|Distrito Federal|Argentina|-34.60|-58.38|18 34 64 10.0 19 90|34:21:12 30:20:13 12:17:12 28:18:11 32:22:12",
            "44418|London|England|United Kingdom|51.51|-0.13|11 28 81 10.0 24 230|28:12:7 12:11:8 39:12:6 30:13:7 12:10:6",
            "615702|Paris|Ile-de-France|France|48.86|2.35|13 30 72 10.0 15 210|30:15:8 32:17:9 28:14:9 12:12:8 30:14:7",
            "638242|Berlin|Berlin|Germany|52.52|13.40|9 26 76 10.0 20 260|26:10:4 28:11:5 12:9:5 30:12:4 32:13:5",
            "766273|Madrid|Madrid|Spain|40.42|-3.70|19 32 41 10.0 11 330|32:21:9 32:22:10 34:20:9 30:19:8 32:21:9",
            "721943|Rome|Lazio|Italy|41.90|12.50|18 34 63 10.0 9 180|34:20:11 30:19:12 39:18:12 32:21:11 32:20:10",
            "727232|Amsterdam|North Holland|Netherlands|52.37|4.90|10 11 86 8.0 31 240|11:11:7 12:10:6 28:11:6 30:12:7 24:10:6",
            "906057|Stockholm|Stockholm|Sweden|59.33|18.07|5 26 79 10.0 16 270|26:6:1 14:3:-1 16:1:-3 28:4:0 30:5:0",
            "565346|Helsinki|Uusimaa|Finland|60.17|24.94|3 14 85 7.0 21 250|14:4:0 16:2:-2 26:3:-1 28:5:1 32:6:1",
            "2122265|Moscow|Moscow Federal City|Russia|55.76|37.62|-6 16 83 5.0 14 20|16:-4:-9 14:-5:-11 26:-3:-8 28:-2:-7 32:-1:-8",
            "1521894|Cairo|Cairo|Egypt|30.04|31.24|29 32 33 10.0 13 10|32:31:18 32:32:19 36:34:20 32:31:19 32:30:18",
            "1940345|Dubai|Dubai|United Arab Emirates|25.20|55.27|33 36 50 9.0 15 330|36:35:26 32:34:25 36:36:27 32:34:26 32:35:25",
            "2295411|Mumbai|Maharashtra|India|19.08|72.88|30 28 79 3.2 12 270|28:32:26 4:31:26 47:30:25 11:30:25 30:31:26",
            "1062617|Singapore|Central Singapore|Singapore|1.35|103.82|31 47 77 9.0 10 30|47:32:25 4:31:25 4:31:24 30:32:25 47:31:25",
            "2165352|Hong Kong|Hong Kong|Hong Kong|22.32|114.17|24 30 72 8.5 19 90|30:26:20 11:25:21 12:23:19 28:24:20 32:26:20",
            "1118370|Tokyo|Tokyo Prefecture|Japan|35.68|139.69|16 32 55 10.0 14 340|32:18:9 30:17:10 12:14:10 28:15:9 32:17:8",
            "1132599|Seoul|Seoul|South Korea|37.57|126.98|12 34 48 10.0 11 300|34:14:4 32:15:5 30:13:6 28:12:5 32:14:4",
            "1105779|Sydney|New South Wales|Australia|-33.87|151.21|22 30 66 10.0 20 130|30:24:17 32:26:18 39:23:18 11:21:16 30:23:17",
    };

    /** symbol|name|exch|exchDisp|quote exchange|type|price|previous close */
    private static final String[] STOCKS = {
            "AAPL|Apple Inc.|NMS|NASDAQ|NasdaqNM|S|128.95|127.62",
            "GOOG|Google Inc.|NMS|NASDAQ|NasdaqNM|S|541.31|538.40",
            "MSFT|Microsoft Corporation|NMS|NASDAQ|NasdaqNM|S|47.59|47.87",
            "AMZN|Amazon.com, Inc.|NMS|NASDAQ|NasdaqNM|S|378.49|375.14",
            "FB|Facebook, Inc.|NMS|NASDAQ|NasdaqNM|S|79.60|80.02",
            "INTC|Intel Corporation|NMS|NASDAQ|NasdaqNM|S|35.23|34.98",
            "CSCO|Cisco Systems, Inc.|NMS|NASDAQ|NasdaqNM|S|28.86|28.51",
            "TSLA|Tesla Motors, Inc.|NMS|NASDAQ|NasdaqNM|S|203.77|198.08",
            "SBUX|Starbucks Corporation|NMS|NASDAQ|NasdaqNM|S|93.37|92.50",
            "ORCL|Oracle Corporation|NYQ|NYSE|NYSE|S|44.95|45.10",
            "IBM|International Business Machines Corporation|NYQ|NYSE|NYSE|S|160.40|161.66",
            "GE|General Electric Company|NYQ|NYSE|NYSE|S|25.26|25.02",
            "KO|The Coca-Cola Company|NYQ|NYSE|NYSE|S|42.32|42.01",
            "XOM|Exxon Mobil Corporation|NYQ|NYSE|NYSE|S|88.34|89.11",
            "JNJ|Johnson & Johnson|NYQ|NYSE|NYSE|S|104.42|103.88",
            "WMT|Wal-Mart Stores Inc.|NYQ|NYSE|NYSE|S|84.88|85.20",
            "DIS|The Walt Disney Company|NYQ|NYSE|NYSE|S|106.11|104.90",
            "NKE|Nike, Inc.|NYQ|NYSE|NYSE|S|96.94|96.20",
            "NOK|Nokia Corporation|NYQ|NYSE|NYSE|S|7.82|7.90",
            "FOSL|Fossil Group, Inc.|NMS|NASDAQ|NasdaqNM|S|36.42|36.90",
            "SWGAY|The Swatch Group AG|PNK|OTC Markets|Other OTC|S|21.87|21.65",
            "^GSPC|S&P 500|SNP|SNP|SNP|I|2104.50|2096.99",
            "^DJI|Dow Jones Industrial Average|DJI|Dow Jones|DJI|I|17976.31|17890.36",
            "^IXIC|NASDAQ Composite|NIM|NASDAQ|NIM|I|4992.38|4967.14",
    };

    /** teamid|name|abbr|league|type (0 football, 1 baseball, 2 basketball, 3 hockey, 4 soccer)|status (0 = not selectable) */
    private static final String[] TEAMS = {
            "72|Seattle Seahawks|SEA|NFL|0|1", "57|New England Patriots|NE|NFL|0|1",
            "66|Dallas Cowboys|DAL|NFL|0|1", "54|Green Bay Packers|GB|NFL|0|1",
            "52|Denver Broncos|DEN|NFL|0|1", "58|New York Giants|NYG|NFL|0|1",
            "46|New York Yankees|NYY|MLB|1|1", "33|Boston Red Sox|BOS|MLB|1|1",
            "48|San Francisco Giants|SF|MLB|1|1", "42|Los Angeles Dodgers|LAD|MLB|1|1",
            "50|Seattle Mariners|SEA|MLB|1|0", "39|Texas Rangers|TEX|MLB|1|1",
            "85|Golden State Warriors|GSW|NBA|2|1", "81|Cleveland Cavaliers|CLE|NBA|2|1",
            "88|Los Angeles Lakers|LAL|NBA|2|1", "79|Boston Celtics|BOS|NBA|2|1",
            "95|Dallas Mavericks|DAL|NBA|2|1",
            "105|Chicago Blackhawks|CHI|NHL|3|1", "124|Tampa Bay Lightning|TB|NHL|3|1",
            "114|New York Rangers|NYR|NHL|3|1",
            "301|Arsenal|ARS|EPL|4|1", "305|Chelsea|CHE|EPL|4|1",
            "312|Manchester United|MUN|EPL|4|1", "310|Liverpool|LIV|EPL|4|1",
    };

    /** league|home|away|status letter|period|start in minutes from now|home score|away score|count|outs|text */
    private static final String[] GAMES = {
            "NFL|NE|SEA|i|3|-95|21|24|-|-|3rd 04:12", "NFL|GB|DAL|s|0|180|0|0|-|-|Sun 4:25 PM",
            "NFL|DEN|NYG|f|4|-200|31|17|-|-|Final",
            "MLB|BOS|NYY|i|7|-150|3|5|2|1|Top 7th", "MLB|LAD|SF|p|0|60|0|0|-|-|Postponed",
            "NBA|CLE|GSW|h|2|-70|52|55|-|-|Halftime", "NBA|BOS|LAL|s|0|240|0|0|-|-|7:30 PM",
            "NHL|TB|CHI|o|4|-160|2|2|-|-|OT 03:10", "EPL|CHE|ARS|f|2|-180|1|1|-|-|Full time",
            "EPL|LIV|MUN|i|2|-60|2|1|-|-|67'",
            "MLB|TEX|NYY|i|5|-100|4|2|1|2|Bot 5th", "NBA|DAL|LAL|f|4|-150|108|101|-|-|Final",
    };

    /** geoname id|name|state|country code|country name|time zone|lat|lon */
    private static final String[] CITIES = {
            "5128581|New York City|New York|US|United States|America/New_York|40.71|-74.01",
            "5368361|Los Angeles|California|US|United States|America/Los_Angeles|34.05|-118.24",
            "4887398|Chicago|Illinois|US|United States|America/Chicago|41.85|-87.65",
            "5419384|Denver|Colorado|US|United States|America/Denver|39.74|-104.98",
            "5856195|Honolulu|Hawaii|US|United States|Pacific/Honolulu|21.31|-157.86",
            "6167865|Toronto|Ontario|CA|Canada|America/Toronto|43.70|-79.42",
            "6058560|London|Ontario|CA|Canada|America/Toronto|42.98|-81.23",
            "6324733|St. John's|Newfoundland and Labrador|CA|Canada|America/St_Johns|47.56|-52.71",
            "3530597|Mexico City|Mexico City|MX|Mexico|America/Mexico_City|19.43|-99.13",
            "3448439|Sao Paulo|Sao Paulo|BR|Brazil|America/Sao_Paulo|-23.55|-46.64",
            "2643743|London|England|GB|United Kingdom|Europe/London|51.51|-0.13",
            "2988507|Paris|Ile-de-France|FR|France|Europe/Paris|48.85|2.35",
            "2950159|Berlin|Berlin|DE|Germany|Europe/Berlin|52.52|13.41",
            "658225|Helsinki|Uusimaa|FI|Finland|Europe/Helsinki|60.17|24.94",
            "524901|Moscow|Moscow|RU|Russia|Europe/Moscow|55.75|37.62",
            "292223|Dubai|Dubai|AE|United Arab Emirates|Asia/Dubai|25.26|55.30",
            "1275339|Mumbai|Maharashtra|IN|India|Asia/Kolkata|19.07|72.88",
            "1283240|Kathmandu|Central Region|NP|Nepal|Asia/Kathmandu|27.70|85.32",
            "1880252|Singapore||SG|Singapore|Asia/Singapore|1.29|103.85",
            "1816670|Beijing|Beijing|CN|China|Asia/Shanghai|39.91|116.40",
            "1850147|Tokyo|Tokyo|JP|Japan|Asia/Tokyo|35.69|139.69",
            "2078025|Adelaide|South Australia|AU|Australia|Australia/Adelaide|-34.93|138.60",
            "2147714|Sydney|New South Wales|AU|Australia|Australia/Sydney|-33.87|151.21",
            "2193733|Auckland|Auckland|NZ|New Zealand|Pacific/Auckland|-36.85|174.76",
    };

    /**
     * build number|lowest app build (mwm_buildno) that can install it; the image bytes follow from the build.
     * A watch reports its build as six digits whose fourth is 0 (the app reads "001310" as 3001010).
     */
    private static final long[][] FIRMWARE = {{1010, 0}, {1020, 0}, {1030, 0}, {2040, 50}};

    /**
     * Maps a condition code to its text for weather answers; a code not listed here gives a null
     * text.
     */
    private static final Map<Integer, String> CONDITIONS = new LinkedHashMap<>();

    static {
        // The array is read as code, text pairs, so it must keep an even length.
        String[] c = {"4", "Thunderstorms", "11", "Showers", "12", "Rain", "14", "Light Snow Showers", "16", "Snow",
                "20", "Foggy", "24", "Windy", "26", "Cloudy", "28", "Mostly Cloudy", "30", "Partly Cloudy",
                "32", "Sunny", "34", "Fair", "36", "Hot", "39", "Scattered Showers", "47", "Scattered Thunderstorms"};
        for (int i = 0; i < c.length; i += 2) {
            CONDITIONS.put(Integer.parseInt(c[i]), c[i + 1]);
        }
    }

    /**
     * Request bodies by path, in arrival order; CopyOnWriteArrayList lets handler threads append
     * while a test copies the list.
     */
    private static final Map<String, List<JsonNode>> RECEIVED = new ConcurrentHashMap<>();
    /**
     * Maps a client id to its device id, so a client that registers again gets the id it got
     * before.
     */
    private static final Map<String, Long> DEVICE_IDS = new ConcurrentHashMap<>();
    /**
     * Device ids are handed out from 1001 upward, one per new client, for the life of the JVM.
     */
    private static final AtomicLong NEXT_DEVICE_ID = new AtomicLong(1001);
    /**
     * Set once by start() and never stopped; later start() calls reuse it whatever port they ask
     * for.
     */
    private static HttpServer sServer;
    private static String sBaseUrl;

    private StandInServer() {
    }

    /** Starts the server on 127.0.0.1 and a free port (once), points the app at it and returns its base URL. */
    public static synchronized String start() throws IOException {
        // Port 0 lets the system choose a free port.
        return start(0);
    }

    public static synchronized String start(int port) throws IOException {
        // Only the first call creates the server; a later call with a different port still returns
        // the first URL.
        if (sServer == null) {
            sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            sServer.createContext("/", StandInServer::handle);
            // Daemon threads, so a running server never keeps the JVM from exiting; the cached
            // pool serves requests concurrently.
            sServer.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in-server");
                t.setDaemon(true);
                return t;
            }));
            sServer.start();
            sBaseUrl = "http://127.0.0.1:" + sServer.getAddress().getPort() + "/";
        }
        // Set on every call, not only the first, so a test that cleared the property can point the
        // app back at the server.
        System.setProperty(BASE_URL_PROPERTY, sBaseUrl);
        return sBaseUrl;
    }

    /** The requests received at a path (e.g. "/reports/events"): POST bodies, or the query of a GET. */
    public static List<JsonNode> received(String path) {
        // Returns a copy, so the caller's list does not change as new requests arrive and cannot
        // alter the log; an unknown path gives an empty list.
        return new ArrayList<>(RECEIVED.getOrDefault(path, Collections.emptyList()));
    }

    /** Forgets the requests received so far. */
    public static void clearReceived() {
        RECEIVED.clear();
    }

    public static void main(String[] args) throws IOException {
        // An optional first argument is the port; a non-numeric one throws NumberFormatException.
        String url = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in web services at " + url + " (run the app with -D" + BASE_URL_PROPERTY + "=" + url + ")");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        // Each pair is split at its first '=' before decoding, so an encoded '&' or '=' stays
        // inside a value: "a=1&b" gives a=1 and b as an empty string, and a repeated key keeps its
        // last value.
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        int status = 200;
        Object answer;
        byte[] bytes = null;
        try {
            // A GET is logged as its query map turned into JSON, so received() returns JSON for
            // both kinds of request; a POST body that is not JSON throws before it is logged and
            // gets a 400.
            JsonNode body = "POST".equals(exchange.getRequestMethod())
                    ? JSON.readTree(exchange.getRequestBody()) : JSON.valueToTree(query);
            RECEIVED.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>()).add(body);
            // Dispatch is by exact path only, and the method is not checked, so a GET to a POST
            // path is answered from its query map.
            switch (path) {
                case "/places/search": answer = searchPlaces(need(query, "query"), Integer.parseInt(query.getOrDefault("start", "0"))); break;
                case "/places/woeid": answer = nearestPlace(Double.parseDouble(need(query, "lat")), Double.parseDouble(need(query, "lng"))); break;
                case "/weather": answer = weather(need(query, "woeids")); break;
                case "/stocks/symbols": answer = searchSymbols(need(query, "query")); break;
                case "/stocks/quotes": answer = quotes(need(query, "symbols")); break;
                case "/datasources/search": answer = searchDatasource(body); break;
                case "/datasources/register": answer = registerDatasources(body); break;
                case "/devices/register": answer = registerDevice(body); break;
                case "/firmware/check": answer = checkFirmware(body); break;
                case "/firmware/reports": case "/reports/configuration": case "/reports/events":
                    // These paths only require a non-empty client_id; a missing one is reported as
                    // code 500 inside the JSON while the HTTP status stays 200.
                    answer = body.path("client_id").asText().isEmpty() ? error(500, "client_id missing") : map("code", 1);
                    break;
                default:
                    answer = null;
                    // Any other path is tried as a firmware download: "/firmware/1030.bin" gives
                    // build 1030 and its raw image with a null answer; a build not in FIRMWARE, or
                    // any other path (build -1), gets a 404 JSON answer.
                    long build = path.matches("/firmware/\\d+\\.bin") ? Long.parseLong(path.replaceAll("\\D", "")) : -1;
                    bytes = firmwareRow(build) == null ? null : image(build);
                    if (bytes == null) {
                        status = 404;
                        answer = error(404, "no such resource: " + path);
                    }
            }
        } catch (IllegalArgumentException | IOException e) {
            status = 400;
            answer = error(400, String.valueOf(e.getMessage()));
        } catch (RuntimeException e) {
            status = 500;
            answer = error(500, e.toString());
        }
        // Headers must be set before sendResponseHeaders; a null answer here comes only from a
        // firmware image, which is sent as raw bytes.
        exchange.getResponseHeaders().set("Content-Type", answer == null ? "application/octet-stream" : "application/json; charset=utf-8");
        if (answer != null) {
            bytes = JSON.writeValueAsBytes(answer);
        }
        // The exact length is sent up front, so the body goes out with a fixed Content-Length.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Returns at most PAGE places from start, ordered by byRelevance on the name; "york" matches
     * New York through its second word, and start 30 with that single hit gives an empty list.
     */
    private static Object searchPlaces(String text, int start) {
        List<Map<String, Object>> hits = new ArrayList<>();
        for (String[] p : byRelevance(rows(PLACES, r -> matches(r[1], text)), 1, text)) {
            hits.add(map("name", p[1], "woeid", Long.parseLong(p[0]), "country", p[3], "admin1", p[2]));
        }
        return map("places", map("place", page(hits, start)));
    }

    /**
     * Scans every place by great-circle distance and keeps the first of any equally near ones; the
     * woeid goes out as a string here, while searchPlaces sends it as a number.
     */
    private static Object nearestPlace(double lat, double lng) {
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String line : PLACES) {
            String[] p = line.split("\\|");
            double d = distanceKm(lat, lng, Double.parseDouble(p[4]), Double.parseDouble(p[5]));
            if (d < bestDistance) {
                bestDistance = d;
                best = p;
            }
        }
        return map("places", map("place", List.of(map("woeid", best[0], "locality1", best[1], "locality2", "",
                "admin1", best[2], "admin2", "", "admin3", "", "country", best[3]))));
    }

    /**
     * One channel per requested id, in request order; an id not in PLACES, or the empty piece left
     * by a trailing comma (split with -1), adds a null so positions still line up, and count
     * includes those nulls.
     */
    private static Object weather(String woeids) {
        List<Object> channels = new ArrayList<>();
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        for (String id : woeids.split(",", -1)) {
            List<String[]> rows = rows(PLACES, r -> r[0].equals(id.trim()));
            if (rows.isEmpty()) {
                channels.add(null);
                continue;
            }
            String[] p = rows.get(0);
            String[] c = p[6].split(" ");
            int temp = Integer.parseInt(c[0]);
            double wind = Double.parseDouble(c[4]);
            List<Object> forecast = new ArrayList<>();
            String[] days = p[7].split(" ");
            // Forecast day i is dated today plus i days in UTC, so the first entry is today.
            for (int i = 0; i < days.length; i++) {
                String[] f = days[i].split(":");
                forecast.add(map("code", f[0], "date", now.plusDays(i).format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.US)),
                        "high", f[1], "low", f[2], "text", CONDITIONS.get(Integer.parseInt(f[0]))));
            }
            // Wind speed, direction, humidity, visibility and temperature pass through as text
            // from the table; only the chill is computed.
            channels.add(map("location", map("city", p[1], "country", p[3], "region", p[2]),
                    "wind", map("chill", String.valueOf(windChill(temp, wind)), "direction", c[5], "speed", c[4]),
                    "atmosphere", map("humidity", c[2], "visibility", c[3]),
                    "item", map("condition", map("code", c[1], "date", now.format(DateTimeFormatter.RFC_1123_DATE_TIME),
                            "temp", c[0], "text", CONDITIONS.get(Integer.parseInt(c[1]))), "forecast", forecast)));
        }
        return map("query", map("count", channels.size(), "results", map("channel", channels)));
    }

    /**
     * Matches on the symbol or on any word of the name, then orders by symbol. For "s", SBUX and
     * SWGAY come first because their symbols start with it, then CSCO, WMT and ^GSPC through names
     * such as Cisco Systems.
     */
    private static Object searchSymbols(String text) {
        List<Object> hits = new ArrayList<>();
        for (String[] s : byRelevance(rows(STOCKS, r -> matches(r[0], text) || matches(r[1], text)), 0, text)) {
            boolean index = "I".equals(s[5]);
            hits.add(map("symbol", s[0], "name", s[1], "exch", s[2], "exchDisp", s[3], "type", s[5],
                    "typeDisp", index ? "Index" : "Equity"));
        }
        return map("ResultSet", map("Query", text, "Result", hits));
    }

    /**
     * Symbols are matched case-insensitively after trimming, but the Symbol field echoes the text
     * as sent; an unknown symbol keeps its place with N/A fields.
     */
    private static Object quotes(String symbols) {
        List<Object> quotes = new ArrayList<>();
        for (String symbol : symbols.split(",")) {
            List<String[]> rows = rows(STOCKS, r -> r[0].equalsIgnoreCase(symbol.trim()));
            if (rows.isEmpty()) {
                quotes.add(map("Symbol", symbol, "Name", "N/A", "LastTradePriceOnly", "N/A", "Change", "N/A",
                        "PercentChange", "N/A", "StockExchange", "N/A"));
                continue;
            }
            String[] s = rows.get(0);
            // AAPL at 128.95 against a close of 127.62 gives Change +1.33 and PercentChange +1.04%
            // (1.33 / 127.62 * 100 = 1.042).
            double price = Double.parseDouble(s[6]);
            double close = Double.parseDouble(s[7]);
            quotes.add(map("Symbol", symbol, "Name", s[1], "LastTradePriceOnly", String.format(Locale.US, "%.2f", price),
                    "Change", String.format(Locale.US, "%+.2f", price - close),
                    "PercentChange", String.format(Locale.US, "%+.2f%%", (price - close) / close * 100), "StockExchange", s[4]));
        }
        return map("query", map("count", quotes.size(), "results", map("quote", quotes)));
    }

    /**
     * sid chooses the table. With 1, teams match by a name word or by exact abbreviation or
     * league, so "nfl" lists all six NFL teams; with 2, cities match by name. A missing sid reads
     * as 0 and, like any other value, gets an error answer.
     */
    private static Object searchDatasource(JsonNode body) {
        int sid = body.path("data").path("sid").asInt();
        String text = body.path("data").path("param").asText();
        List<Object> hits = new ArrayList<>();
        if (sid == 1) {
            for (String[] t : byRelevance(rows(TEAMS, r -> matches(r[1], text) || r[2].equalsIgnoreCase(text)
                    || r[3].equalsIgnoreCase(text)), 1, text)) {
                hits.add(map("teamid", t[0], "name", t[1], "status", Integer.parseInt(t[5]), "league", t[3],
                        "type", Integer.parseInt(t[4]), "abbr", t[2]));
            }
        } else if (sid == 2) {
            for (String[] c : byRelevance(rows(CITIES, r -> matches(r[1], text)), 1, text)) {
                hits.add(city(c));
            }
        } else {
            return error(500, "unknown service id " + sid);
        }
        return map("code", 1, "error", null, "results", map("count", hits.size(), "data", hits));
    }

    /**
     * Turns a CITIES row into the answer's city entry, with the coordinates as numbers and the
     * rest as text.
     */
    private static Map<String, Object> city(String[] c) {
        ZoneId zone = ZoneId.of(c[5]);
        int year = LocalDate.now().getYear();
        double lat = Double.parseDouble(c[6]);
        double lon = Double.parseDouble(c[7]);
        // Offsets are hours, read at midnight UTC on 1 January and 1 July of this year, so
        // Kathmandu gives 5.75 everywhere, while a zone with summer time shows it on whichever
        // date falls in its summer; sunrise and sunset are for today in the city's own zone.
        return map("geoname_id", c[0], "name", c[1], "state", c[2], "country_code", c[3], "country_name", c[4],
                "timezone_id", c[5], "latitude", lat, "longitude", lon,
                "gmt_offset", hours(zone, LocalDate.of(year, 1, 1)), "dst_offset", hours(zone, LocalDate.of(year, 7, 1)),
                "raw_offset", zone.getRules().getStandardOffset(Instant.now()).getTotalSeconds() / 3600.0,
                "sunrise", sun(lat, lon, LocalDate.now(zone), true), "sunset", sun(lat, lon, LocalDate.now(zone), false));
    }

    /**
     * For each service in the request's data, looks up each team id in TEAMS and attaches the
     * first GAMES row of that team's league with the team at home or away. Services other than sid
     * 1 and unknown team ids still yield a service entry, with an empty or shorter data list.
     */
    private static Object registerDatasources(JsonNode body) {
        List<Object> results = new ArrayList<>();
        long now = System.currentTimeMillis() / 1000;
        for (JsonNode service : body.path("data")) {
            List<Object> data = new ArrayList<>();
            for (JsonNode teamId : service.path("param").path("teams")) {
                List<String[]> teams = rows(TEAMS, r -> r[0].equalsIgnoreCase(teamId.asText()));
                if (service.path("sid").asInt() != 1 || teams.isEmpty()) {
                    continue;
                }
                String[] t = teams.get(0);
                // The league is matched too because abbreviations repeat across leagues: SEA is
                // both the Seahawks (NFL) and the Mariners (MLB), and only the NFL side has a game
                // row.
                List<String[]> games = rows(GAMES, g -> g[0].equals(t[3]) && (g[1].equals(t[2]) || g[2].equals(t[2])));
                if (games.isEmpty()) {
                    // A team without a game gets status n and no game fields.
                    data.add(map("id", t[0], "name", t[1], "league", t[3], "type", Integer.parseInt(t[4]), "st", "n"));
                    continue;
                }
                String[] g = games.get(0);
                // tm is now plus the row's offset in minutes, in epoch seconds, so the Patriots'
                // row at -95 gives now - 5700; count and outs are null where the row has '-'.
                data.add(map("id", t[0], "name", t[1], "league", t[3], "type", Integer.parseInt(t[4]), "st", g[3],
                        "qt", Integer.parseInt(g[4]), "tm", now + Long.parseLong(g[5]) * 60, "ha", g[1], "aa", g[2],
                        "hs", Integer.parseInt(g[6]), "as", Integer.parseInt(g[7]),
                        "co", "-".equals(g[8]) ? null : Integer.parseInt(g[8]), "ou", "-".equals(g[9]) ? null : Integer.parseInt(g[9]),
                        "tx", g[10]));
            }
            results.add(map("sid", service.path("sid").asInt(), "data", data));
        }
        return map("code", 1, "results", results);
    }

    /**
     * Needs a non-empty client_id; the same client always gets the same id back, and a new one
     * gets the next number.
     */
    private static Object registerDevice(JsonNode body) {
        String client = body.path("client_id").asText();
        if (client.isEmpty()) {
            return error(500, "client_id missing");
        }
        return map("code", 1, "id", DEVICE_IDS.computeIfAbsent(client, c -> NEXT_DEVICE_ID.getAndIncrement()));
    }

    /** Newest firmware above the watch's build that the phone's app can install; else says why there is none. */
    private static Object checkFirmware(JsonNode body) {
        // Builds are parsed with number(), so a missing or non-numeric value counts as 0.
        long watchBuild = number(body.path("firmware_buildno").asText());
        long appBuild = number(body.path("mwm_buildno").asText());
        long[] offer = null;
        boolean newerNeedsApp = false;
        // Keeps the last row above the watch that the app can install, which is the newest only
        // because FIRMWARE is in ascending order. With watch 1020 and app 40, 1030 is offered (fid
        // 3), and 2040, needing 50, sets newerNeedsApp.
        for (int i = 0; i < FIRMWARE.length; i++) {
            if (FIRMWARE[i][0] > watchBuild) {
                if (FIRMWARE[i][1] <= appBuild) {
                    offer = new long[]{FIRMWARE[i][0], i + 1};
                } else {
                    newerNeedsApp = true;
                }
            }
        }
        // Code 2 means nothing is newer than the watch (watch 2040); code 3 means the only newer
        // builds need a newer app (watch 1030, app 10).
        if (offer == null) {
            return map("code", newerNeedsApp ? 3 : 2);
        }
        // The md5 is of the same image() bytes the download path serves, so the two agree as long
        // as image() stays deterministic.
        return map("code", 1, "results", map("url", sBaseUrl + "firmware/" + offer[0] + ".bin",
                "md5", md5(image(offer[0])), "buildno", offer[0], "mid", 1, "fid", (int) offer[1]));
    }

    /**
     * Matches the build exactly; null when there is no row, which makes the download path answer
     * 404.
     */
    private static long[] firmwareRow(long build) {
        return Arrays.stream(FIRMWARE).filter(f -> f[0] == build).findFirst().orElse(null);
    }

    /** The image of a build: its build as the watch reports it (six digits), then bytes from a generator seeded with it. */
    private static byte[] image(long build) {
        // Length is 3870 plus the build mod 129, so 1030 gives 3870 + 127 = 3997 bytes. Seeding
        // Random with the build makes the bytes repeat across calls and runs, and the first six
        // are then overwritten with the zero-padded build, "001030".
        byte[] bytes = new byte[129 * 30 + (int) (build % 129)];
        new Random(build).nextBytes(bytes);
        System.arraycopy(String.format("%06d", build).getBytes(StandardCharsets.US_ASCII), 0, bytes, 0, 6);
        return bytes;
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                // %02x formats a negative byte as its unsigned value, so each byte gives exactly
                // two hex digits.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is an algorithm every Java platform must provide, so this is not expected to
            // happen.
            throw new IllegalStateException(e);
        }
    }

    private static List<String[]> rows(String[] table, Predicate<String[]> filter) {
        List<String[]> rows = new ArrayList<>();
        for (String line : table) {
            // Limit -1 keeps empty columns at the end of a line, so a row's column count does not
            // depend on its last values.
            String[] row = line.split("\\|", -1);
            if (filter.test(row)) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** Rows whose column starts with the query first, then by that column. */
    private static List<String[]> byRelevance(List<String[]> rows, int column, String query) {
        String q = query.trim().toLowerCase(Locale.ROOT);
        // Sorts the list in place and returns it. false sorts before true, so rows whose column
        // starts with the trimmed, lower-cased query come first, and then each group is ordered by
        // that column, case-sensitively.
        rows.sort(Comparator.comparing((String[] r) -> !r[column].toLowerCase(Locale.ROOT).startsWith(q))
                .thenComparing(r -> r[column]));
        return rows;
    }

    /** Whether a name matches a query: a word of it starts with the query, case ignored. */
    private static boolean matches(String name, String query) {
        String n = name.toLowerCase(Locale.ROOT);
        String q = query.trim().toLowerCase(Locale.ROOT);
        // A blank query matches nothing; besides the start of the name, a word after a space or a
        // hyphen counts, so "cola" finds The Coca-Cola Company and "mart" finds Wal-Mart.
        return !q.isEmpty() && (n.startsWith(q) || n.contains(" " + q) || n.contains("-" + q));
    }

    private static <T> List<T> page(List<T> list, int start) {
        // Clamps both ends into the list, so a negative start reads as 0: with 12 hits, start 10
        // gives the last two and start 20 none; the result is a view of the list, not a copy.
        return list.subList(Math.min(Math.max(start, 0), list.size()), Math.min(Math.max(start, 0) + PAGE, list.size()));
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        // Haversine formula; 12742 km is twice the Earth's mean radius of 6371 km.
        return 12742 * Math.asin(Math.sqrt(a));
    }

    /** Wind chill (Celsius, km/h); the temperature itself where it does not apply. */
    private static long windChill(int temp, double wind) {
        // The formula is used only at 10 °C or below with wind above 4.8 km/h. Dallas (24, wind
        // 14) keeps 24; Moscow (-6, wind 14) gives 14^0.16 = 1.525, and -11.58 rounds to -12.
        if (temp > 10 || wind <= 4.8) {
            return temp;
        }
        double v = Math.pow(wind, 0.16);
        return Math.round(13.12 + 0.6215 * temp - 11.37 * v + 0.3965 * temp * v);
    }

    private static double hours(ZoneId zone, LocalDate day) {
        // Offset at midnight UTC of the day, in hours, so a zone at +5:45 gives 5.75.
        return zone.getRules().getOffset(day.atStartOfDay().toInstant(ZoneOffset.UTC)).getTotalSeconds() / 3600.0;
    }

    /** Sunrise or sunset of a day at a place, in epoch seconds (NOAA's approximation). */
    private static long sun(double lat, double lon, LocalDate day, boolean rise) {
        // g is the fractional year in radians, eqTime the equation of time in minutes and decl the
        // solar declination in radians.
        double g = 2 * Math.PI / 365 * (day.getDayOfYear() - 1);
        double eqTime = 229.18 * (0.000075 + 0.001868 * Math.cos(g) - 0.032077 * Math.sin(g)
                - 0.014615 * Math.cos(2 * g) - 0.040849 * Math.sin(2 * g));
        double decl = 0.006918 - 0.399912 * Math.cos(g) + 0.070257 * Math.sin(g) - 0.006758 * Math.cos(2 * g)
                + 0.000907 * Math.sin(2 * g) - 0.002697 * Math.cos(3 * g) + 0.00148 * Math.sin(3 * g);
        double phi = Math.toRadians(lat);
        // 90.833 degrees is the zenith at sunrise with refraction and the sun's radius allowed
        // for. cosH is clamped to [-1, 1] so that polar day or night gives an hour angle of 0 or
        // 180 instead of NaN.
        double cosH = Math.cos(Math.toRadians(90.833)) / (Math.cos(phi) * Math.cos(decl)) - Math.tan(phi) * Math.tan(decl);
        double ha = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosH))));
        // Minutes after midnight UTC, with longitude positive to the east: at longitude 0, with a
        // 90-degree hour angle and no equation of time, sunrise is 720 - 360 = 360, which is 06:00
        // UTC.
        double minutes = 720 - 4 * (lon + (rise ? ha : -ha)) - eqTime;
        return day.atStartOfDay(ZoneOffset.UTC).toEpochSecond() + Math.round(minutes * 60);
    }

    /**
     * A blank, missing or non-numeric value reads as 0.
     */
    private static long number(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String need(Map<String, String> query, String key) {
        // Only presence is required, so a key given with no value passes as an empty string; a
        // missing key ends as a 400 in handle.
        if (!query.containsKey(key)) {
            throw new IllegalArgumentException("parameter " + key + " missing");
        }
        return query.get(key);
    }

    private static String decode(String text) {
        // Form decoding turns '+' into a space as well as decoding %XX sequences; a malformed
        // escape throws IllegalArgumentException, which handle turns into a 400.
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static Map<String, Object> error(int code, String message) {
        // The code lives in the JSON body; the HTTP status is set separately in handle.
        return map("code", code, "error", message);
    }

    /**
     * Takes alternating keys and values, so JSON fields come out in argument order; null values
     * are kept, and an odd count fails at run time.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
