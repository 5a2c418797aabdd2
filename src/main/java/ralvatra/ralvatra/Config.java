/*
 * Static settings read elsewhere in the app: display and city names, the city code, the API and
 * share base addresses, and the trainsEsr value.
 */
package ralvatra.ralvatra;

public class Config {
	public static String appName = "Весь Владивосток";
	public static String appCityName = "Владивосток";
	public static String appCity = "1";
	public static String apiURL = "http://api.example/api_json_exp.php";
	public static String trainsEsr = "980003";
	public static String shareURL = "http://share.example/vladivostok";
}
