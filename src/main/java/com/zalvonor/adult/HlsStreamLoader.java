/*
 * Finds HLS stream URLs in a video page and turns each master playlist into a list of
 * quality-labelled variant URLs for AdultListings. loadStreams fetches the page with Volley, pulls
 * every setVideoHLS('...') argument, and fetches each of those playlists on the same shared queue.
 * Each playlist response rebuilds the static qualities list and reports it through the callback,
 * so a page with several matches calls back once per playlist response. A network failure, a page
 * without a match, or a playlist with no recognised quality is reported through onError.
 */
package com.zalvonor.adult;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.zalvonor.App;

import android.content.Context;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import util.QualityList;

public abstract class HlsStreamLoader{
	 /**
	  * Static state is shared across calls, and each response overwrites it.
	  */
	 private static RequestQueue requestQueue;
	 /**
	  * Replaced by each playlist response before filling, so the callback gets only that
	  * playlist's variants.
	  */
	 private static ArrayList qualities;

	/**
	 * vLoc is the page URL; the callback is called once per HLS URL whose playlist answers, or
	 * once with an error when the page has none.
	 */
	public static void loadStreams(final Context context, String vLoc, final AdultListings.PlaylistCallback callback) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, vLoc, new Response.Listener<String>() { 

				@Override 
				public void onResponse(String response) { 
					parseHtml(response);
				}
				
				private void parseHtml(String html) {			
				
					//  Extract 'hls' url pattern
					final Matcher matcher = Pattern.compile("setVideoHLS\\('(.*?)'").matcher(html);
					// Each match sends its own playlist request, and its response builds on that
					// match's hlsUrl.
					if (!matcher.find()) {
						callback.onError("No setVideoHLS on the page");
					}
					// Rewinds past the probe find() above so the loop also sees the first match.
					matcher.reset();
					while (matcher.find()) { 
					final String hlsUrl = matcher.group(1);
					StringRequest playlistStringRequest = new StringRequest(Request.Method.GET, hlsUrl, new Response.Listener<String>() { 
							@Override 
							public void onResponse(String response) { 
								parsePlaylist(response);
							}
							private void parsePlaylist (String response) {
								qualities=new ArrayList();
								// Index 0 is the URL before the first '?', or the whole URL when
								// it has no query.
								String[] hlslink = hlsUrl.split("\\?");	 
								// Each chunk after the first holds one variant's attributes and
								// its URI line.
								String[] variants = response.split("#EXT-X-STREAM-INF:");
								for(String variant : variants){
									// Pieces after NAME= start with the quoted label and run to
									// the end of the variant chunk.
									String[] name = variant.split("NAME=");	 
									for (int i = 0; i < name.length; i++){
										String resolutions = name[i];
										// Labels are checked from highest to lowest, so a piece
										// naming several takes the first hit; e.g. base
										// a/hls.m3u8?x and piece "720p" then a newline,
										// hls-720p.m3u8 and a newline become a/hls-720p.m3u8 once
										// the label, newlines and spaces are removed.
										if (resolutions.contains("1080p")){
											QualityList.add(hlslink[0].replace("hls.m3u8", resolutions.replace("\"1080p\"",""))
                                                                    .replaceAll("\n","").replaceAll(" ",""), 
                                                                    "1080p", qualities);
										}else if (resolutions.contains("720p")){
											QualityList.add(hlslink[0].replace("hls.m3u8", resolutions.replace("\"720p\"",""))
                                                                    .replaceAll("\n","").replaceAll(" ",""), 
                                                                    "720p", qualities);
										}else if (resolutions.contains("480p")){
											QualityList.add(hlslink[0].replace("hls.m3u8", resolutions.replace("\"480p\"",""))
                                                                    .replaceAll("\n","").replaceAll(" ",""), 
                                                                    "480p", qualities);
										}else if (resolutions.contains("360p")){
											QualityList.add(hlslink[0].replace("hls.m3u8", resolutions.replace("\"360p\"",""))
                                                                    .replaceAll("\n","").replaceAll(" ",""), 
                                                                    "360p", qualities);
										}else if (resolutions.contains("250p")){
											QualityList.add(hlslink[0].replace("hls.m3u8", resolutions.replace("\"250p\"",""))
                                                                     .replaceAll("\n","").replaceAll(" ",""), 
                                                                     "250p", qualities);
										}
								}
							}
								if(qualities!=null){
                                    // Zero variants is an error; more than one sets the flag, e.g.
                                    // 1080p plus 720p gives onSuccess(list, true), a single 480p
                                    // gives false.
                                    if(qualities.size()==0){
                                        callback.onError("ERROR SIZ IS NULL"); 
                                    }else{
                                        if(qualities.size()>1){
                                            callback.onSuccess(qualities,true);
                                        }else {
                                            callback.onSuccess(qualities,false);
                                        }
                                    }
								}else { 
                                    callback.onError("XMODELS IS NULL");
								} 

							}
						},new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								// A playlist error ends the request with the callback's error.
								callback.onError(String.valueOf(error));
							} 
						}); 
					// Each playlist request goes on the same queue as the page request.
					getRequestQueue(context).add(playlistStringRequest);
				} 
			}
		},new Response.ErrorListener() { 
				@Override 
				public void onErrorResponse(VolleyError error) { 
					// A failed page fetch sends no playlist requests.
					callback.onError(String.valueOf(error));
				} 
			});
		  
		getRequestQueue(context).add(stringRequest);
	}
	
	/**
	 * The app's shared queue, taken on the first call and reused.
	 */
	public static RequestQueue getRequestQueue(Context ctx) {
		//return the queue object, and create if needed
		if (requestQueue == null) {
			// Taken from the App singleton on first use, so every loader call shares the app-wide
			// queue.
			requestQueue = App.getInstance().getRequestQueue();
		}
		return requestQueue;
	}	
}
