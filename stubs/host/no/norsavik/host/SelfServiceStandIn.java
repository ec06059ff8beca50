// Stand-in for the self-service API (https://selfserviceapi.telco.example/api/) and the identity
// server's token endpoint (https://id.telco.example/oauth2/connect/token), which cannot be reached
// from here. It holds the accounts of a JSON data file, each with its access token, refresh token,
// subscriptions, settings and network status, and listens on 127.0.0.3:443 (see StandInHttps):
// - GET widget/subscriptionlist, settings and network/status answer the account whose access token
//   the Bearer header carries, and 401 to any other;
// - POST of a refresh_token grant for a known refresh token issues new access and refresh tokens
//   (the old ones stop working) with expires_in and an id token; an unknown one gets 400
//   invalid_grant.
package no.norsavik.host;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class SelfServiceStandIn {
  private final JsonArray accounts;

  private SelfServiceStandIn(JsonArray accounts) {
    this.accounts = accounts;
  }

  public static HttpsServer start(Path dataFile) throws IOException {
    JsonObject data = new Gson().fromJson(Files.readString(dataFile), JsonObject.class);
    SelfServiceStandIn standIn = new SelfServiceStandIn(data.getAsJsonArray("accounts"));
    return StandInHttps.start("127.0.0.3", Map.of(
        "/api/widget/subscriptionlist", exchange -> standIn.serve(exchange, "subscriptions"),
        "/api/settings", exchange -> standIn.serve(exchange, "settings"),
        "/api/network/status", exchange -> standIn.serve(exchange, "networkStatus"),
        "/oauth2/connect/token", standIn::refresh));
  }

  private synchronized JsonObject account(String key, String value) {
    for (JsonElement account : accounts) {
      if (account.getAsJsonObject().get(key).getAsString().equals(value)) {
        return account.getAsJsonObject();
      }
    }
    return null;
  }

  private void serve(HttpExchange exchange, String part) throws IOException {
    String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
    JsonObject account = account("accessToken", authorization.replaceFirst("^Bearer ", ""));
    if (account == null) {
      StandInHttps.reply(exchange, 401, "{\"error\":\"invalid_token\"}");
    } else {
      StandInHttps.reply(exchange, 200, account.get(part).toString());
    }
  }

  private void refresh(HttpExchange exchange) throws IOException {
    Map<String, String> form = new HashMap<>();
    for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
      String[] nameAndValue = pair.split("=", 2);
      form.put(nameAndValue[0], nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
    }
    JsonObject account = "refresh_token".equals(form.get("grant_type")) ? account("refreshToken", form.get("refresh_token")) : null;
    if (account == null) {
      StandInHttps.reply(exchange, 400, "{\"error\":\"invalid_grant\"}");
      return;
    }
    JsonObject tokens = new JsonObject();
    synchronized (this) {
      account.addProperty("accessToken", UUID.randomUUID().toString());
      account.addProperty("refreshToken", UUID.randomUUID().toString());
      tokens.add("access_token", account.get("accessToken"));
      tokens.add("refresh_token", account.get("refreshToken"));
    }
    tokens.addProperty("expires_in", 3600);
    tokens.addProperty("id_token", "id-" + UUID.randomUUID());
    StandInHttps.reply(exchange, 200, tokens.toString());
  }
}
