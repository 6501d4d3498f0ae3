/*
 * Inspects media and device codecs through the Android media APIs. One method finds a video
 * track's MIME type, and another checks that audio tracks use accepted types. findDecoderNames
 * builds an ordered list of decoder names to try for a MIME type, and getPreferredCodecKey turns a
 * codec name into a preference key.
 */
package com.cyrotro.picplaypost.utils;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MimeTypeUtils {
	
	/**
	 * Returns the MIME type of the first track whose type starts with video/, or null when there
	 * is none or reading fails; finally releases the extractor even after the early return.
	 */
	public static String getVideoMimeType(Context context, Uri uri) {
		MediaExtractor extractor = new MediaExtractor();
		try {
			Map<String, String> headers = new HashMap<String, String>();
			extractor.setDataSource(context, uri, headers);
			for(int i=0; i<extractor.getTrackCount(); i++) {
				MediaFormat format = extractor.getTrackFormat(i);
				String mimeType = format.getString(MediaFormat.KEY_MIME);
				if (mimeType.startsWith("video/")) {
					return format.getString(MediaFormat.KEY_MIME);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			extractor.release();
		}
		
		return null;
	}

	/**
	 * A codec qualifies only if one of its supported types equals mimeType, ignoring case, and its
	 * lowercased name contains dec. Each pass walks the whole codec list, so a name matching more
	 * than one pass, such as one containing both google and sw, is listed more than once. The
	 * result can be empty.
	 */
	public static ArrayList<String> findDecoderNames(String mimeType, int format, boolean min18) {
		int numCodecs = MediaCodecList.getCodecCount();
		ArrayList<String> names = new ArrayList<String>();
		Log.d("Codec finder", "Device manufacturer " + Build.MANUFACTURER);
		// Vendor decoders first, then Google's, then software ones
		if(!min18 && format <= 6) {
			for(int i=0; i<numCodecs; i++) {
				MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
				String[] supportedTypes = info.getSupportedTypes();
				Log.d("PPP - Codec Utils" , "Full list codec name: " + info.getName());
				for(int j=0; j<supportedTypes.length; j++) {
					if(supportedTypes[j].equalsIgnoreCase(mimeType)) {
						
						if(info.getName().toLowerCase().contains("dec") && !info.getName().toLowerCase().contains("sw") && !info.getName().toLowerCase().contains("google")) {
							names.add(info.getName());
							Log.d("PPP - Codec Utils" , "Trying name: " + info.getName());
						}
						
						
					}
				}
			}
		}
		
		
		for(int i=0; i<numCodecs; i++) {
			MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
			String[] supportedTypes = info.getSupportedTypes();
			for(int j=0; j<supportedTypes.length; j++) {
				if(supportedTypes[j].equalsIgnoreCase(mimeType)) {

					if(info.getName().toLowerCase().contains("dec") && info.getName().toLowerCase().contains("google")) {
						Log.d("PPP - Codec Utils" , "Trying name: " + info.getName());
						names.add(info.getName());
					}
				}

			}
		}
		for(int i=0; i<numCodecs; i++) {
			MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
			String[] supportedTypes = info.getSupportedTypes();
			for(int j=0; j<supportedTypes.length; j++) {
				if(supportedTypes[j].equalsIgnoreCase(mimeType)) {

					if(info.getName().toLowerCase().contains("dec") && info.getName().toLowerCase().contains("sw")) {
						Log.d("PPP - Codec Utils" , "Trying name: " + info.getName());
						names.add(info.getName());
					}
				}

			}
		}
		// Fall back to vendor decoders when nothing else was found
		if(min18) {
			if(names.size() <= 0) {
				if(format <= 6) {
					for(int i=0; i<numCodecs; i++) {
						MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
						String[] supportedTypes = info.getSupportedTypes();
						Log.d("PPP - Codec Utils" , "Full list codec name: " + info.getName());
						for(int j=0; j<supportedTypes.length; j++) {
							if(supportedTypes[j].equalsIgnoreCase(mimeType)) {

								if(info.getName().toLowerCase().contains("dec") && !info.getName().toLowerCase().contains("sw") && !info.getName().toLowerCase().contains("google")) {
									names.add(info.getName());
									Log.d("PPP - Codec Utils" , "Trying name: " + info.getName());
								}

							}
						}
					}
				}
			}
		}
		// When UIUtils.isSamsungDevice() is true, the first entry equal to OMX.SEC.AVC.Decoder,
		// ignoring case, is swapped to the front, and the former first entry moves to its slot.
		int size = names.size();
		for(int i=0; i<size; i++) {
			if(UIUtils.isSamsungDevice()) {
				if(names.get(i).equalsIgnoreCase("OMX.SEC.AVC.Decoder")) {
					Collections.swap(names, 0, i);
					break;
				}
			}
		}
		return names;
	}
	
	
	/**
	 * Slashes become underscores and spaces are removed; for example, video/avc gives
	 * key_prefered_codec_video_avc. A null name throws NullPointerException.
	 */
	public static String getPreferredCodecKey(String selectedCodecName) {
		return "key_prefered_codec_" + selectedCodecName.replace("/", "_").replace(" ", "");
	}

	/**
	 * Checks that every audio track of the media uses a supported codec.
	 */
	public static boolean hasSupportedTracks(Context context, Uri uri) {
		MediaExtractor extractor = new MediaExtractor();
		try {
			Map<String, String> headers = new HashMap<String, String>();
			extractor.setDataSource(context, uri, headers);
			for(int i=0; i<extractor.getTrackCount(); i++) {
				MediaFormat format = extractor.getTrackFormat(i);
				String mimeType = format.getString(MediaFormat.KEY_MIME);
				// Non-audio tracks are ignored, and audio/mp4a-latm, audio/3gpp and audio/amr-wb
				// are the only accepted audio types.
				if (mimeType.startsWith("audio/") && !mimeType.equals("audio/mp4a-latm") && !mimeType.equals("audio/3gpp") && !mimeType.equals("audio/amr-wb") ) {
					return false;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			extractor.release();
		}
		// A source with no audio tracks, or one that cannot be opened, also yields true because
		// the exception is only printed.
		return true;
	}
	
}
