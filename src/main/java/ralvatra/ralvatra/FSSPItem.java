/*
 * Shows one debtor record, passed as JSON in the json extra, as a labelled HTML page in a WebView,
 * and offers the same fields as plain text for sharing. Two page strings are built from the same
 * fields. The displayed one escapes each value with htmlEncode and adds a source line, while the
 * shared one inserts the raw values and is reduced to text with Html.fromHtml. Any failure, such
 * as a missing or malformed extra, is only logged and leaves the page empty.
 */
package ralvatra.ralvatra;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import java.net.URLEncoder;

import org.json.JSONObject;

public class FSSPItem extends BaseActivity {
	
	private WebView webView;
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);

		findViewById(R.id.relativeLayout5).setVisibility(View.GONE);
		webView = (WebView) findViewById(R.id.webView);
		
		try {
			JSONObject entry = new JSONObject(getIntent().getStringExtra("json"));
			
			String text = "</head> <body> "+
					"<b>Должник</b><br>"+TextUtils.htmlEncode(entry.optString("name"))+"<br><br>"+
					"<b>Исполнительное производство</b><br>"+TextUtils.htmlEncode(entry.optString("exe_production"))+"<br><br>"+
					"<b>Реквизиты исполнительного документа</b><br>"+TextUtils.htmlEncode(entry.optString("details"))+"<br><br>"+
					"<b>Предмет исполнения</b><br>"+TextUtils.htmlEncode(entry.optString("subject"))+"<br><br>"+
					"<b>Отдел судебных приставов</b><br>"+TextUtils.htmlEncode(entry.optString("department"))+"<br><br>"+
					"<b>Судебный пристав-исполнитель</b><br>"+TextUtils.htmlEncode(entry.optString("bailiff"))+"<br><br>"+
					"<br>Информация с сайта fssprus.ru</body></html>";
					
			String text2 = "</head> <body> "+
					"<b>Должник</b><br>"+entry.optString("name")+"<br><br>"+
					"<b>Исполнительное производство</b><br>"+entry.optString("exe_production")+"<br><br>"+
					"<b>Реквизиты исполнительного документа</b><br>"+entry.optString("details")+"<br><br>"+
					"<b>Предмет исполнения</b><br>"+entry.optString("subject")+"<br><br>"+
					"<b>Отдел судебных приставов</b><br>"+entry.optString("department")+"<br><br>"+
					"<b>Судебный пристав-исполнитель</b><br>"+entry.optString("bailiff")+"</html>";
					
			String start = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
				"<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />" +
				"<head><body>";
			String end = "</body></html>";
				
			// Any helvetica font name in the page is swapped for sans-serif-light before loading.
			text = text.replace("helvetica", "sans-serif-light");
			// The page is URL-encoded for loadData, and the plus signs that URLEncoder writes for
			// spaces are turned back into spaces.
			String webString = URLEncoder.encode(start + text + end, "UTF-8") .replaceAll("\\+", " ");
			webView.loadData(webString, "text/html; charset=utf-8",null);
			shareText(Html.fromHtml(text2).toString());
			
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
}
