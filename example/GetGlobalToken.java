// The library's one short example: gets the app's global token twice from the IdP server, so the
// second line shows the kept token, or a renewed one. After `mvn -B package`, run:
//   java -cp "target/classes:target/lib/*" example/GetGlobalToken.java APP_KEY APP_SECRET IDP_SERVER
import cn.com.pc.aaa.AaaMiniClient;

public class GetGlobalToken {
  public static void main(String[] args) throws Exception {
    AaaMiniClient client = new AaaMiniClient(args[0], args[1], args[2]);
    System.out.println(client.getGlobalToken());
    System.out.println(client.getGlobalToken());
  }
}
