/*
 * Performs blocking HTTP GETs with one shared OkHttp client. get turns any unsuccessful status
 * into an IOException after closing the response, getVersion reads an integer field from a JSON
 * answer, and downloadZip streams a zip answer straight into files under a folder without saving
 * the archive first.
 */
package ca.calsavio.mobile;

import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

// Reads versions and downloads zips for the web-app update and the web caches; call it off the main thread
public class WebDownloader {

    private static final OkHttpClient client = new OkHttpClient();

    private static Response get(String url) throws IOException {
        // execute blocks the calling thread; the caller owns the returned response and must close
        // it.
        Response response = client.newCall(new Request.Builder().url(url).build()).execute();
        if (response.isSuccessful() == false) {
            response.close();
            throw new IOException(url + " answered " + response.code());
        }
        return response;
    }

    // Reads {"version": N}
    public static int getVersion(String url) throws IOException {
        try (Response response = get(url)) {
            // Throws if the body is not a JSON object; a missing version field makes get return
            // null, which leads to a NullPointerException that both callers catch as Exception.
            return JsonParser.parseString(response.body().string()).getAsJsonObject().get("version").getAsInt();
        }
    }

    public static void downloadZip(String url, File folder) throws IOException {
        try (Response response = get(url); ZipInputStream zip = new ZipInputStream(response.body().byteStream())) {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // Entry names are resolved against folder, so the zip's layout is kept. Existing
                // files are overwritten, and files that are not in the zip stay in place.
                File file = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are made here because a zip need not list a directory entry
                // before the files inside it.
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // read returns -1 at the end of the current entry, which ends the copy for
                    // that file.
                    for (int count = zip.read(buffer); count > 0; count = zip.read(buffer)) {
                        out.write(buffer, 0, count);
                    }
                }
            }
        }
    }
}
