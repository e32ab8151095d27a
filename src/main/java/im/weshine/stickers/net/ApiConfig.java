package im.weshine.stickers.net;

public class ApiConfig {

    public static String getBaseUrl() {
        return "https://mobile-api.example";
    }
}
