// Stand-in for the number lookup service (https://api.nrop.no/), which cannot be reached from
// here. It serves GET /nrop/{number} from a JSON data file of people keyed by E.164 number, once
// the request's basic-auth credentials match those the data file names: 401 for other
// credentials, 404 for an unknown number. It listens on 127.0.0.2:443 (see StandInHttps).
package no.norsavik.host;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

public final class NumberLookupStandIn {
  private NumberLookupStandIn() {
  }

  public static HttpsServer start(Path dataFile) throws IOException {
    JsonObject data = new Gson().fromJson(Files.readString(dataFile), JsonObject.class);
    String credentials = data.get("user").getAsString() + ":" + data.get("password").getAsString();
    String authorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    JsonObject people = data.getAsJsonObject("people");
    return StandInHttps.start("127.0.0.2", Map.of("/nrop/", exchange -> {
      if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        StandInHttps.reply(exchange, 401, "{}");
        return;
      }
      JsonElement person = people.get(exchange.getRequestURI().getPath().substring("/nrop/".length()));
      if (person == null) {
        StandInHttps.reply(exchange, 404, "{}");
      } else {
        StandInHttps.reply(exchange, 200, person.toString());
      }
    }));
  }
}
