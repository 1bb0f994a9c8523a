/*
 * Plain stand-in for SAP S/4HANA Cloud behind its integration gateway, which can't be had here.
 * It is not SAP: one small HTTP server on loopback, compiled with the tests, that lets every job
 * of the clients run. It ignores the credentials and reads the OData target from the PATH header.
 *
 * - GET: the entity set is the PATH before '?', its records come from <data folder>/<Set>.json
 *   (navigation stored inline as {"results":[...]}); $filter (eq ne ge le gt lt, and, or,
 *   parentheses; 'text', null, datetime'..', datetimeoffset'..', time'..'), then $skip and $top;
 *   the answer is {"d":{"results":[...]}}, with "__count" for $inlinecount=allpages. A PATH that
 *   names no entity set is a bare filter on the set named by the URL's last segment, answered in
 *   the gateway's XML-converted shape {"<Set>":{"<Set>Type":[...]}}.
 * - POST A_SalesOrder: creates the order and one YY1_SalesOrder_Info row per item.
 * - PATCH A_SalesOrderItem(SalesOrder='..',SalesOrderItem='..'): merges the body into that row.
 * - POST YY1_ZCBO004: keeps the body as a new record.
 * State lives in memory for the run.
 *
 * Start: SapCloudStandIn [port, default 18080] [data folder, default stubs/sap/data]
 */
package sapstandin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class SapCloudStandIn {

    /**
     * Tokens are only parentheses, quoted literals with an optional datetime, datetimeoffset or
     * time prefix, and words that start with a letter or underscore. So a filter with an unquoted
     * number such as Quantity gt 5, or with a function such as substringof(...), ends in a 400
     * here, while OData V2 services accept both.
     */
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:([()])|(datetimeoffset|datetime|time)?'((?:[^']|'')*)'|([A-Za-z_][\\w/]*))");

    private static final Pattern SAP_DATE = Pattern.compile("/Date\\((-?\\d+)[^)]*\\)/");

    private static final Pattern SALES_ORDER_ITEM = Pattern.compile("A_SalesOrderItem\\(SalesOrder='([^']*)',SalesOrderItem='([^']*)'\\)");

    private final Map<String, JSONArray> entitySets = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        File dataFolder = new File(args.length > 1 ? args[1] : "stubs/sap/data");
        SapCloudStandIn standIn = new SapCloudStandIn();
        File[] files = dataFolder.listFiles((dir, name) -> name.endsWith(".json"));
        if (files == null) {
            throw new IOException("No data folder: " + dataFolder);
        }
        for (File file : files) {
            String text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            standIn.entitySets.put(StringUtils.removeEnd(file.getName(), ".json"), (JSONArray) JSON.parse(text, Feature.OrderedField));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", standIn::handle);
        server.start();
        System.out.println("SAP stand-in on http://localhost:" + port + "/ with " + standIn.entitySets.keySet() + " from " + dataFolder);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = StringUtils.defaultString(exchange.getRequestHeaders().getFirst("PATH"));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            Matcher item = SALES_ORDER_ITEM.matcher(path);
            if ("GET".equals(method)) {
                query(exchange, path);
            } else if ("POST".equals(method) && "A_SalesOrder".equals(path)) {
                createSalesOrder(exchange, JSON.parseObject(body, Feature.OrderedField));
            } else if ("POST".equals(method) && "YY1_ZCBO004".equals(path)) {
                JSONObject record = JSON.parseObject(body, Feature.OrderedField);
                entitySets.computeIfAbsent(path, name -> new JSONArray()).add(record);
                send(exchange, 201, new JSONObject().fluentPut("d", record));
            } else if ("PATCH".equals(method) && item.matches()) {
                JSONObject row = findOrderRow(item.group(1), item.group(2));
                if (row == null) {
                    error(exchange, 404, "Sales order item " + item.group(1) + "/" + item.group(2) + " not found");
                } else {
                    row.putAll(JSON.parseObject(body));
                    send(exchange, 204, null);
                }
            } else {
                error(exchange, 404, "No resource for " + method + " " + path);
            }
        } catch (RuntimeException ex) {
            error(exchange, 400, String.valueOf(ex.getMessage()));
        }
    }

    private void query(HttpExchange exchange, String path) throws IOException {
        String setName = StringUtils.substringBefore(path, "?");
        // 只有过滤条件：实体集取自URL的最后一段，按网关XML转换后的结构返回
        boolean bareFilter = !setName.matches("\\w+");
        if (bareFilter) {
            setName = StringUtils.substringAfterLast(exchange.getRequestURI().getPath(), "/");
        }
        if (!entitySets.containsKey(setName)) {
            error(exchange, 404, "Entity set " + setName + " not found");
            return;
        }
        if (bareFilter) {
            JSONObject converted = new JSONObject().fluentPut(setName + "Type", select(setName, path));
            send(exchange, 200, new JSONObject().fluentPut(setName, converted));
            return;
        }
        Map<String, String> options = new HashMap<>();
        for (String option : StringUtils.split(StringUtils.substringAfter(path, "?"), '&')) {
            options.put(StringUtils.substringBefore(option, "="), StringUtils.substringAfter(option, "="));
        }
        List<Object> matches = select(setName, options.get("$filter"));
        int skip = Math.min(Integer.parseInt(options.getOrDefault("$skip", "0")), matches.size());
        int top = Integer.parseInt(options.getOrDefault("$top", String.valueOf(matches.size())));
        JSONObject d = new JSONObject(true);
        if ("allpages".equals(options.get("$inlinecount"))) {
            d.put("__count", String.valueOf(matches.size()));
        }
        d.put("results", matches.subList(skip, Math.min(matches.size(), skip + top)));
        send(exchange, 200, new JSONObject().fluentPut("d", d));
    }

    private List<Object> select(String setName, String filter) {
        Predicate<JSONObject> predicate = StringUtils.isBlank(filter) ? record -> true : new FilterParser(filter).parse();
        List<Object> matches = new ArrayList<>();
        for (Object record : entitySets.get(setName)) {
            if (predicate.test((JSONObject) record)) {
                matches.add(record);
            }
        }
        return matches;
    }

    private void createSalesOrder(HttpExchange exchange, JSONObject order) throws IOException {
        String soldToParty = order.getString("SoldToParty");
        boolean knownPartner = entitySets.getOrDefault("A_BusinessPartner", new JSONArray()).stream()
                .anyMatch(partner -> soldToParty != null && soldToParty.equals(((JSONObject) partner).getString("BusinessPartner")));
        JSONObject toItem = order.getJSONObject("to_Item");
        JSONArray items = toItem == null ? null : toItem.getJSONArray("results");
        if (!knownPartner) {
            error(exchange, 400, "Sold-to party " + soldToParty + " is not a business partner");
            return;
        }
        if (items == null || items.isEmpty()) {
            error(exchange, 400, "Sales order has no items");
            return;
        }
        JSONArray orderRows = entitySets.computeIfAbsent("YY1_SalesOrder_Info", name -> new JSONArray());
        long lastSalesOrder = orderRows.stream().map(row -> ((JSONObject) row).getString("SalesDocument"))
                .filter(StringUtils::isNumeric).mapToLong(Long::parseLong).max().orElse(0L);
        // A new order number is the highest numeric SalesDocument already held plus one, or 1 when
        // there is none, rather than SAP's own number assignment. With 5000001 loaded, the next
        // order is 5000002.
        String salesOrder = String.valueOf(lastSalesOrder + 1);
        for (int index = 0; index < items.size(); index++) {
            JSONObject item = items.getJSONObject(index);
            JSONObject row = new JSONObject(true);
            row.put("SalesDocument", salesOrder);
            row.put("SalesDocumentItem", StringUtils.defaultIfEmpty(item.getString("SalesOrderItem"), String.valueOf((index + 1) * 10)));
            row.put("PurchaseOrderByCustomer", order.getString("PurchaseOrderByCustomer"));
            for (String status : List.of("OverallSDProcessStatus", "DeliveryStatus", "OverallSDDocumentRejectionSts", "TotalCreditCheckStatus")) {
                row.put(status, "A");
            }
            orderRows.add(row);
        }
        order.put("SalesOrder", salesOrder);
        send(exchange, 201, new JSONObject().fluentPut("d", order));
    }

    private JSONObject findOrderRow(String salesOrder, String salesOrderItem) {
        for (Object row : entitySets.getOrDefault("YY1_SalesOrder_Info", new JSONArray())) {
            JSONObject orderRow = (JSONObject) row;
            if (salesOrder.equals(orderRow.getString("SalesDocument")) && salesOrderItem.equals(orderRow.getString("SalesDocumentItem"))) {
                return orderRow;
            }
        }
        return null;
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        JSONObject text = new JSONObject(true).fluentPut("lang", "en").fluentPut("value", message);
        JSONObject error = new JSONObject(true).fluentPut("code", String.valueOf(status)).fluentPut("message", text);
        send(exchange, status, new JSONObject().fluentPut("error", error));
    }

    private static void send(HttpExchange exchange, int status, JSONObject answer) throws IOException {
        byte[] bytes = answer == null ? new byte[0] : answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * $filter on a record's top-level fields: or of ands of comparisons, with parentheses.
     */
    private static class FilterParser {

        private final List<String[]> tokens = new ArrayList<>();

        private int position;

        FilterParser(String filter) {
            Matcher matcher = TOKEN.matcher(filter);
            int end = 0;
            while (end < filter.length() && matcher.find(end) && matcher.start() == end) {
                if (matcher.group(1) != null) {
                    tokens.add(new String[]{matcher.group(1)});
                } else if (matcher.group(3) != null) {
                    tokens.add(new String[]{"literal", StringUtils.defaultString(matcher.group(2)), matcher.group(3).replace("''", "'")});
                } else {
                    tokens.add(new String[]{matcher.group(4)});
                }
                end = matcher.end();
            }
            if (StringUtils.isNotBlank(filter.substring(end))) {
                throw new IllegalArgumentException("Invalid $filter at: " + filter.substring(end));
            }
        }

        Predicate<JSONObject> parse() {
            Predicate<JSONObject> predicate = or();
            if (position != tokens.size()) {
                throw new IllegalArgumentException("Invalid $filter near token " + position);
            }
            return predicate;
        }

        private Predicate<JSONObject> or() {
            Predicate<JSONObject> predicate = and();
            while (accept("or")) {
                predicate = predicate.or(and());
            }
            return predicate;
        }

        private Predicate<JSONObject> and() {
            Predicate<JSONObject> predicate = primary();
            while (accept("and")) {
                predicate = predicate.and(primary());
            }
            return predicate;
        }

        private Predicate<JSONObject> primary() {
            if (accept("(")) {
                Predicate<JSONObject> predicate = or();
                if (!accept(")")) {
                    throw new IllegalArgumentException("Missing ) in $filter");
                }
                return predicate;
            }
            String field = next()[0];
            String operator = next()[0];
            String[] value = next();
            if (!List.of("eq", "ne", "ge", "le", "gt", "lt").contains(operator)) {
                throw new IllegalArgumentException("Unknown operator " + operator);
            }
            return record -> compare(record.get(field), operator, value);
        }

        private boolean accept(String word) {
            if (position < tokens.size() && tokens.get(position).length == 1 && word.equals(tokens.get(position)[0])) {
                position++;
                return true;
            }
            return false;
        }

        private String[] next() {
            if (position >= tokens.size()) {
                throw new IllegalArgumentException("Incomplete $filter");
            }
            return tokens.get(position++);
        }

        /**
         * Apart from a datetime or datetimeoffset literal checked against a /Date(ms)/ value,
         * every comparison is on strings. So '10' lt '9' and '10.0' ne '10' both hold here,
         * whereas an OData service compares typed values by value. A bare word other than null,
         * such as true or false, is refused, though OData V2 has those literals.
         */
        private static boolean compare(Object fieldValue, String operator, String[] value) {
            if (value.length == 1) {
                if (!"null".equals(value[0])) {
                    throw new IllegalArgumentException("Unknown literal " + value[0]);
                }
                return "eq".equals(operator) ? fieldValue == null : "ne".equals(operator) && fieldValue != null;
            }
            if (fieldValue == null) {
                return "ne".equals(operator);
            }
            Matcher sapDate = SAP_DATE.matcher(fieldValue.toString());
            int result;
            if (value[1].startsWith("datetime") && sapDate.matches()) {
                long literal = LocalDateTime.parse(value[2]).toInstant(ZoneOffset.UTC).toEpochMilli();
                result = Long.compare(Long.parseLong(sapDate.group(1)), literal);
            } else {
                result = fieldValue.toString().compareTo(value[2]);
            }
            return switch (operator) {
                case "eq" -> result == 0;
                case "ne" -> result != 0;
                case "ge" -> result >= 0;
                case "le" -> result <= 0;
                case "gt" -> result > 0;
                default -> result < 0;
            };
        }
    }
}
