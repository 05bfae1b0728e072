/*
 * Holds one Microsoft Graph request: its path, extra headers, the class the response is read into,
 * and the result, which is read through getValue after a query.
 */
package my.onedrive;

import android.net.Uri;

import com.microsoft.graph.options.HeaderOption;

import java.util.ArrayList;

public class GraphRequest<T>
{
    String      path;
    T           value;
    ArrayList<HeaderOption> headers;
    Class<T>        responseType;

    public GraphRequest(String path, Class<T> responseType)
    {
        headers = new ArrayList<>();
        this.path = path;
        this.responseType = responseType;
    }

    public static String urlEncode(String input)
    {
        return Uri.encode(input, "UTF-8");
    }

    public void addHeader(String key, String value)
    {
        headers.add(new HeaderOption(key, value));
    }

    public T getValue()
    {
        return value;
    }
}
