/*
 * Renders a picture or video collage to a file and reports the resulting path through RxJava
 * observables that emit the path once and then complete. renderImage and renderVideo start a
 * renderer and poll it every 100 ms until it finishes or the subscriber leaves, then register the
 * file with MediaStore. renderVideoCompat works differently. It captures frames from an on-screen
 * GLTextureView and encodes them to a raw H.264 file on a worker thread, while a sound thread
 * builds mixed.aac with the bundled ffmpeg binary; CreateVideoThread then muxes both into the
 * final MP4. These threads coordinate through the volatile flags isCompatRenderingDone,
 * isSoundMixed and isDone, which the subscribing thread polls, and through the fields at the
 * bottom of the class.
 */
package com.cyrotro.picplaypost.manager;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RelativeLayout;

import com.cyrotro.picplaypost.RenderScript.ArgbToYuv420PackedSemiPlanar;
import com.cyrotro.picplaypost.RenderScript.MediaEncoder;
import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.compat.GLTextureView;
import com.cyrotro.picplaypost.compat.KUtils;
import com.cyrotro.picplaypost.compat.OutputRendererCompat;
import com.cyrotro.picplaypost.compat.UnsubscriptionListenerThread;
import com.cyrotro.picplaypost.compat.VideoRendererCompat;
import com.cyrotro.picplaypost.imagerender.ImageRenderer;
import com.cyrotro.picplaypost.rendering.VideoRenderer;
import com.cyrotro.picplaypost.rendering.common.GLFrameInputInfo;
import com.cyrotro.picplaypost.rendering.common.GLPlaceholderInfo;
import com.cyrotro.picplaypost.rendering.common.GLVideoFactory;
import com.cyrotro.picplaypost.rendering.common.IVideoRendererListener;
import com.cyrotro.picplaypost.utils.MediaScanner;
import com.cyrotro.picplaypost.utils.PPPShareFileUtils;
import com.cyrotro.picplaypost.utils.RenderingInfoFactory;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.subjects.PublishSubject;

/**
 * One instance holds the state of a compat render in fields: the progress subjects, the capture
 * clock, the output stream and the process list. Two overlapping renderVideoCompat calls on the
 * same instance would therefore share them.
 */
public class RenderManager {

	private static final String TAG = "RenderManager";

	//This boolean is used in compat mode
	volatile boolean isCompatRenderingDone = true;

	/**
	 * Set to true at the end of ConcatSoundsThread or JoinSoundsThread, after mixed.aac and any
	 * fade are written. renderVideoCompat waits for it together with isCompatRenderingDone before
	 * muxing.
	 */
	volatile boolean isSoundMixed = false;

	/**
	 * Set to true by CreateVideoThread after the final ffmpeg mux and cleanup. renderVideoCompat
	 * sleeps in 100 ms steps until it flips, and that wait does not check for unsubscription.
	 */
	volatile boolean isDone = false;

	/**
	 * Supplied on each renderVideoCompat call; onProgressChanged pushes values from 0 to 100 into
	 * it.
	 */
	PublishSubject<Integer> mUpdateProgress;

	/**
	 * Receives the localized render label followed by the percentage, for example the label plus
	 * "42%".
	 */
	PublishSubject<String> mStatusText;

	/**
	 * runCommand appends every ffmpeg Process it starts here. The same list is handed, together
	 * with the subscriber, to UnsubscriptionListenerThread.
	 */
	List<Process> mProcesses = new ArrayList<>();

	public RenderManager() {

	}

	/**
	 * Picks the output path, starts the renderer and polls isFinished every 100 ms on the
	 * subscribing thread. On finish it stops and releases the renderer; for gallery output it
	 * scans the file and inserts a MediaStore row typed image/png, then emits the path and
	 * completes. If the subscriber leaves first, the loop exits and the renderer is stopped and
	 * released without emitting. Any exception goes to onError.
	 */
	public Observable<String> renderImage(final Context context, final ImageRenderer imageRenderer, final boolean saveToGallery) {
		return Observable.create(new Observable.OnSubscribe<String>() {
			@Override
			public void call(Subscriber<? super String> sub) {
				try {
					String fullImagePath = null;
					if (saveToGallery) {
						fullImagePath = PPPShareFileUtils.createImagePath();
					} else {
						fullImagePath = PPPShareFileUtils.getShareFilePath(context);
					}
					// The image is written to a new gallery file or to the share file, and that
					// path is emitted.
					imageRenderer.startRendering(fullImagePath, saveToGallery);
					do {
						if (imageRenderer.isFinished()) {
							// Failures here are only printed, so the finished image is still
							// delivered.
							try {
								imageRenderer.stop();
								imageRenderer.release();
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (saveToGallery) {
								if (fullImagePath != null) {
									new MediaScanner(context).scanFile(fullImagePath);
									ContentValues image = new ContentValues(2);
									image.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
									image.put(MediaStore.Images.Media.DATA, fullImagePath);
									context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
								}
							}
							if (fullImagePath != null) {
								sub.onNext(fullImagePath);
							}
							sub.onCompleted();
							return;
						} else {
							try {
								// An interruption is swallowed, and the loop goes on to re-check
								// unsubscription.
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} while (!sub.isUnsubscribed());
					imageRenderer.stop();
					imageRenderer.release();
				} catch (Exception e) {
					sub.onError(e);
				}
			}
		});
	}

	/**
	 * Follows the same polling pattern as renderImage, but the output path comes from the
	 * factory's frame input info. A positive countdownInMs caps the render length; zero or a
	 * negative value leaves it unlimited. Deleting and scanning happen before startRendering, so
	 * MediaStore holds no row for either file name while the new video is written.
	 */
	public Observable<String> renderVideo(final Context context, final VideoRenderer videoRenderer, final boolean saveToGallery,
	                                      final int countdownInMs, final GLVideoFactory videoFactory) {
		return Observable.create(new Observable.OnSubscribe<String>() {
			@Override
			public void call(Subscriber<? super String> sub) {
				try {
					GLFrameInputInfo frameInputInfo = videoFactory.createFrameInputInfo();
					String videoPath = frameInputInfo.getOutput().getFilePath();
					// For example, ".../PicPlayPostVideoTemp.mp4" becomes
					// ".../PicPlayPostVideo.mp4". A path without that name is left unchanged, and
					// then both deletes target the same row.
					String galleryPath = videoPath.replace("PicPlayPostVideoTemp.mp4", "PicPlayPostVideo.mp4");
					try {
						// A failed delete is only logged; rendering continues.
						context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
								MediaStore.Video.VideoColumns.DATA + "=?", new String[]{videoPath});
						context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
								MediaStore.Video.VideoColumns.DATA + "=?", new String[]{galleryPath});
					} catch (Exception ex) {
						Log.e(TAG, ex.getMessage(), ex);
					}
					if (saveToGallery) {
						MediaScanner mscan = new MediaScanner(context);
						mscan.scanFile(videoPath);
						mscan.scanFile(galleryPath);
					}
					if (countdownInMs > 0) {
						frameInputInfo.setDurationLimited(true);
						frameInputInfo.setDurationLimit(countdownInMs);
					}
					videoRenderer.startRendering(frameInputInfo, null);
					do {
						if (videoRenderer.isFinished()) {
							try {
								videoRenderer.setListener(null);
								videoRenderer.release();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							// For share output, the emitted path is swapped for
							// PPPShareFileUtils.getSharePath(). The MediaStore video row is
							// inserted for whichever path ends up used, in both cases.
							if (!saveToGallery) {
								videoPath = PPPShareFileUtils.getSharePath();
							}
							MediaScanner scanner = new MediaScanner(context);
							scanner.scanFile(videoPath);
							ContentValues video = new ContentValues(2);
							video.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
							video.put(MediaStore.Video.Media.DATA, videoPath);
							context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video);
							if (videoPath != null) {
								sub.onNext(videoPath);
							}
							sub.onCompleted();
							return;
						} else {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} while (!sub.isUnsubscribed());
					// Reached only after unsubscription. The renderer is stopped, its listener
					// cleared and it is released, and nothing is emitted.
					videoRenderer.stop();
					videoRenderer.setListener(null);
					videoRenderer.release();
				} catch (Exception e) {
					sub.onError(e);
				}
			}
		});
	}

	/**
	 * Steps run in this order: clear the MediaStore rows, clear the working files, start a sound
	 * thread, set up the GL view, the converter, the encoder and the encoding thread, attach the
	 * view, and wait for both frames and sound. After that it muxes with CreateVideoThread, waits
	 * for isDone, registers the file and emits its path. Unsubscription during the first wait
	 * deletes the output file and returns without emitting anything.
	 */
	public Observable<String> renderVideoCompat(final Activity activity, final boolean saveToGallery,
												final int countdownInMs, final GLVideoFactory videoFactory,
	                                            PublishSubject<Integer> updateProgress, PublishSubject<String> statusText) {
		return Observable.create(new Observable.OnSubscribe<String>() {
			@Override
			public void call(Subscriber<? super String> sub) {
				try {
					// The listener thread receives the subscriber and the process list that
					// runCommand fills. It is interrupted after onCompleted.
					UnsubscriptionListenerThread unsubscriptionListener = new UnsubscriptionListenerThread(sub, mProcesses);
					unsubscriptionListener.start();
					// Stored on the manager because the renderer listener below publishes through
					// these fields.
					RenderManager.this.mUpdateProgress = updateProgress;
					RenderManager.this.mStatusText = statusText;
					GLFrameInputInfo frameInputInfo = videoFactory.createFrameInputInfo();
					String videoPath = frameInputInfo.getOutput().getFilePath();
					String galleryPath = videoPath.replace("PicPlayPostVideoTemp.mp4", "PicPlayPostVideo.mp4");
					try {
						activity.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
								MediaStore.Video.VideoColumns.DATA + "=?", new String[]{videoPath});
						activity.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
								MediaStore.Video.VideoColumns.DATA + "=?", new String[]{galleryPath});
					} catch (Exception ex) {
						Log.e(TAG, ex.getMessage(), ex);
					}
					if (saveToGallery) {
						MediaScanner mscan = new MediaScanner(activity);
						mscan.scanFile(videoPath);
						mscan.scanFile(galleryPath);
					}

					if (countdownInMs > 0) {
						frameInputInfo.setDurationLimited(true);
						frameInputInfo.setDurationLimit(countdownInMs);
					}

					// Both calls run before a sound thread starts; that thread then writes
					// mixed.aac and the related files under KUtils.audioDir.
					KUtils.clearTempFiles();

					KUtils.clearAudioFiles();

					//Start in background joining all sound files and re-adjusting volume
					if (frameInputInfo.isConcatMode()) {
						// Concat mode chains the clip sounds end to end, while the other mode
						// mixes them in parallel with amix. Either thread runs alongside frame
						// capture and ends by setting isSoundMixed.
						new ConcatSoundsThread(RenderManager.this, frameInputInfo, videoFactory, activity).start();
					} else {
						new JoinSoundsThread(RenderManager.this, frameInputInfo, videoFactory, activity).start();
					}

					File outDir = new File(KUtils.renderingDir);
					// mkdir creates only the last directory level, so the parent of renderingDir
					// must already exist.
					if (!outDir.exists()) {
						outDir.mkdir();
					}

					//Begin RenderingThread
					isCompatRenderingDone = false;
					final RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.gl_stub);
					final GLTextureView view = new GLTextureView(activity);
					// Requests an OpenGL ES 2 context for the view.
					view.setEGLContextClientVersion(2);
					final OutputRendererCompat compat = new OutputRendererCompat(frameInputInfo);
					compat.captureFrames = true;
					view.setRenderer(compat);
					view.start();
					final ArgbToYuv420PackedSemiPlanar planar = new ArgbToYuv420PackedSemiPlanar(activity,
							frameInputInfo.width, frameInputInfo.height);
					compat.videoRenderer = new VideoRendererCompat(activity);
					// Rounds the width up to a multiple of 16, for example 1080 + 15 = 1095, >> 4
					// = 68, << 4 = 1088. The pooled bitmaps and the YUV buffer use this padded
					// width, while the converter and the encoder are built with the unpadded
					// width.
					int width = (frameInputInfo.width + 15) >> 4 << 4;
					// Raw H.264 elementary stream that CreateVideoThread later reads from
					// renderingDir as out.h264.
					h264Output = new BufferedOutputStream(new FileOutputStream(new File(outDir, "out.h264")));
					final MediaEncoder encoder = new MediaEncoder(frameInputInfo.width, frameInputInfo.height);
					encodedFrames = 0;
					encoder.setListener(new MediaEncoder.EncodedFrameListener() {
						@Override
						public void onFrame(ByteBuffer byteBuffer, int length) {
							encodedFrames++;
							Log.i(TAG, "Got encoded frame size = " + length + " encoded frame: " + encodedFrames);
							if (h264Output != null) {
								byte[] frame = null;
								if (byteBuffer.hasArray()) {
									frame = byteBuffer.array();
								} else {
									frame = new byte[length];
									byteBuffer.get(frame);
									byteBuffer.rewind();
								}
								try {
									h264Output.write(frame, 0, length);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					});
					// Unbounded hand-off from UI-thread capture to the encoding thread. The pool
					// preallocates 20 padded bitmaps, and alloc creates a new one when the pool is
					// empty, so capture never waits for the encoder.
					final LinkedBlockingQueue<BmpQueueElement> queue =
							new LinkedBlockingQueue<>();
					BitmapPool pool = new BitmapPool(width, frameInputInfo.height, 20);
					new Thread(new Runnable() {
						@Override
						public void run() {
							BmpQueueElement element;
							// Size of a 4:2:0 frame: full-size luma plus half as much chroma, for
							// example 1088 × 1080 × 3 / 2 = 1,762,560 bytes. It is reused for
							// every frame.
							byte[] yuvFrame = new byte[width * frameInputInfo.height * 3 / 2];
							Log.i(TAG, "encoding thread started.");
							while (!sub.isUnsubscribed()) {
								try {
									// No end marker comes after an unsubscription, so the wait is
									// bounded and the loop sees it.
									element = queue.poll(100, TimeUnit.MILLISECONDS);
								} catch (InterruptedException e) {
									e.printStackTrace();
									element = null;
								}
								if (element == null) {
									continue;
								}
								try {
									if (element.bmp != null) {
										encoder.encodeFrame(planar.convert(yuvFrame, element.bmp));
									}
									//Flag 4 marks the end of the stream
									if ((element.flag & 4) != 0) {
										break;
									}
									// Returns the element so capture can reuse its bitmap. The end
									// marker breaks out before reaching this line.
									pool.free(element);
								} catch (Exception ex) {
									//Eat silently. We should not get ex here. If we do, well...
								}
							}
							Log.i(TAG, "encoding thread done.");
							// Reached through the end marker or through unsubscription. startTime
							// comes from onFirstFrameDrawn.
							isCompatRenderingDone = true;
							Log.i(TAG, "Frames created in ms: " + (System.currentTimeMillis() - startTime));
						}
					}).start();
					// Progress of the compat render is the render time against the render's length.
					final long duration = Math.max(RenderingInfoFactory.getDuration(activity, videoFactory.getRenderingInfo()), 1);
					compat.videoRenderer.setListener(new IVideoRendererListener() {
						// Per-listener flag recording whether the current 40 ms capture window
						// already has a bitmap.
						boolean isPicTaken = false;

						@Override
						public void onFirstFrameDrawn() {
							// The renderer is started on the UI thread, and the start time is kept
							// for the final timing log.
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									compat.videoRenderer.start();
									startTime = System.currentTimeMillis();
								}
							});
						}

						@Override
						public void onProgressChanged(final long currentRenderingTimeMs) {
							if (sub.isUnsubscribed()) {
								return;
							}
							// Example: with a duration of 20000 ms, a time of 5000 ms gives 5000 ×
							// 100 / 20000 = 25. Times beyond the duration stay at 100.
							if (currentRenderingTimeMs > 0) {
								long progress = Math.min(100, currentRenderingTimeMs * 100 / duration);
								RenderManager.this.mUpdateProgress.onNext((int) progress);
								RenderManager.this.mStatusText.onNext(activity.getString(R.string.label_render_video) + progress + "%");
							}

							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {

										if (view == null || compat == null) {
											return;
										}

										//-2 signals the end of rendering
										if (currentRenderingTimeMs == -2L) {
											try {
												// Queues the end marker, a null bitmap with flag 4.
												// The encoding thread encodes nothing for it and
												// leaves its loop.
												queue.put(new BmpQueueElement(null, 4));
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
											return;
										}

										// nextCaptureTimeMs starts at 40 (1000 / 25). With
										// callbacks at 10, 30 and 45 ms, the one at 10 takes the
										// first frame, the one at 30 takes none, and the one at 45
										// moves the mark to 80 and takes one. The mark advances by
										// at most 40 per callback, so a jump from 45 to 170 takes
										// one frame now and more at later callbacks. Capture stops
										// once isDone is set.
										if (currentRenderingTimeMs > 0 && !isDone) {
											if (currentRenderingTimeMs >= nextCaptureTimeMs) {
												nextCaptureTimeMs += 40;
												isPicTaken = false;
											}
											if (!isPicTaken) {
												BmpQueueElement e = pool.alloc();
												view.getBitmap(e.bmp);
												try {
													queue.put(e);
												} catch (InterruptedException ex) {
													ex.printStackTrace();
												}
												// Counts queued bitmaps; its only writer is this
												// UI-thread callback.
												imgCount++;
												isPicTaken = true;
											}
										}
									} catch (Exception ex) {
										//Eat silently
									}
								}
							});
						}
					});

					// Attached last, after the encoder, queue and listener exist. It is sized to
					// the output frame and centered in gl_stub.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(frameInputInfo.width, frameInputInfo.height);
							params.addRule(RelativeLayout.CENTER_IN_PARENT);
							layout.addView(view, 0, params);
						}
					});

					// Leaves when capture and sound are both finished, or as soon as the
					// subscriber unsubscribes.
					while (!isCompatRenderingDone || !isSoundMixed) {
						if (sub.isUnsubscribed()) {
							break;
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					// Closes the stream, recycles the pooled bitmaps, destroys the converter,
					// releases the encoder, and stops and releases the renderer. An exception at
					// any step skips the remaining steps without notice.
					try {
						h264Output.close();
						pool.recycle();
						planar.destroy();
						encoder.release();
						compat.videoRenderer.stop();
						compat.videoRenderer.release();
					} catch (Exception ex) {
						//ignore
					}

					// After unsubscription, the output file is deleted and neither onNext nor
					// onCompleted is called.
					if (sub.isUnsubscribed()) {
						File file = new File(videoPath);
						if (file.exists()) {
							file.delete();
						}
						return;
					}

					//Begin FFmpeg Video Creation Thread
					new CreateVideoThread(RenderManager.this, videoPath, activity).start();
					while (!isDone) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					// For share output, the share path replaces the render path before
					// registration and emission.
					if (!saveToGallery) {
						videoPath = PPPShareFileUtils.getSharePath();
					}
					MediaScanner scanner = new MediaScanner(activity);
					scanner.scanFile(videoPath);
					ContentValues video = new ContentValues(2);
					video.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
					video.put(MediaStore.Video.Media.DATA, videoPath);
					activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video);

					if (videoPath != null) {
						sub.onNext(videoPath);
					}
					sub.onCompleted();

					unsubscriptionListener.interrupt();
				} catch (Exception e) {
					sub.onError(e);
				}
			}
		});
	}

	static class ConcatSoundsThread extends Thread {

		final RenderManager mManager;

		/**
		 * The activity is held weakly and supplies filesDir, the ffmpeg path and the application
		 * state.
		 */
		private WeakReference<Activity> mContext;

		GLFrameInputInfo frameInputInfo;

		GLVideoFactory videoFactory;

		public ConcatSoundsThread(RenderManager manager, GLFrameInputInfo frameInputInfo,
		                          GLVideoFactory videoFactory, Activity context) {
			this.mManager = manager;
			this.frameInputInfo = frameInputInfo;
			this.videoFactory = videoFactory;
			mContext = new WeakReference<>(context);
		}

		@Override
		public void run() {
			long soundTS = System.currentTimeMillis();
			ArrayList<String> command = new ArrayList<>();
			mManager.adjustVideoSounds(mContext, frameInputInfo);
			command.add(mContext.get().getFilesDir().getPath() + "/ffmpeg");
			command.add("-y");
			command.add("-i");
			StringBuilder concatBuilder = new StringBuilder("concat:");
			int audioFilesCount = 0;
			int count = frameInputInfo.getPlaceholders().size();
			for (int i = 0; i < count; ++i) {
				GLPlaceholderInfo placeholder = frameInputInfo.getPlaceholders().get(i);
				//No need to waste time doing all this below, if some critical data is null.
				if (placeholder == null || TextUtils.isEmpty(placeholder.getMediaPath())) {
					continue;
				}

				String[] pathParts = placeholder.getMediaPath().split("/");
				// Example: ".../clip1.ppp" becomes "clip1", whose sound is expected at
				// KUtils.audioDir + "clip1.aac".
				String pppFile = pathParts[pathParts.length - 1].replace(".ppp", "");
				int volume = placeholder.getVolume();

				File audioFile = new File(KUtils.audioDir + pppFile + ".aac");
				if (audioFile.exists()) {
					// Volumes from 95 up use the original file. Lower ones, for example 60, use
					// the scaled copy that adjustVideoSounds wrote to adjustedAudioDir.
					if (volume < 95) {
						concatBuilder.append(KUtils.adjustedAudioDir).append(pppFile).append(".aac");
						audioFilesCount++;
					} else {
						concatBuilder.append(KUtils.audioDir).append(pppFile).append(".aac");
						audioFilesCount++;
					}

					// The separator depends on the index, not on whether later placeholders
					// contribute. With A and B having sound and the last placeholder C having
					// none, the result is "concat:A|B|", and the trailing "|" is trimmed below.
					if (i < count - 1) {
						concatBuilder.append("|");
					}
				} else if (placeholder.needsQuietSound()) {
					mManager.writeQuietSound(mContext.get());
					concatBuilder.append(mContext.get().getFilesDir().getPath() + "/quiet_sound.aac");
					if (i < count - 1) {
						concatBuilder.append("|");
					}
					audioFilesCount++;
				}
			}
			String tmpConcat = concatBuilder.toString();
			if (tmpConcat.endsWith("|")) {
				tmpConcat = tmpConcat.substring(0, tmpConcat.length() - 1);
			}
			command.add(tmpConcat);
			// With a single contributing file, the "concat:" prefix is stripped to leave a plain
			// path, and that file is copied to mixed.aac without running ffmpeg.
			if (audioFilesCount == 1) {
				try {
					String tmpString = command.get(command.size() - 1);
					tmpString = tmpString.replace("concat:", "");
					File source = new File(tmpString);
					File dst = new File(KUtils.audioDir + "mixed.aac");
					KUtils.copyFile(source, dst);
				} catch (IOException e) {
					if (e != null) {
						Log.e(TAG, "Error while copying 1 audio file\n" + e.getMessage());
					}
				}
			} else {
				command.add("-strict");
				command.add("-2");
				command.add(KUtils.audioDir + "mixed.aac");

				String[] commandCat = new String[command.size()];
				command.toArray(commandCat);
				//Run this command
				mManager.runCommand(commandCat);
			}
			ApplicationState applicationState = (ApplicationState) mContext.get().getApplicationContext();
			//Before calling this function make sure the user wants looped audio.
			if (applicationState.getMediaCache().hasSoundtrack() && applicationState.getMediaCache().getSoundtrack().isLooped()) {
				// The looped soundtrack and the concatenated clips are mixed as two amix inputs
				// into muxed.aac, which is then renamed onto mixed.aac.
				String loopingSoundPath = mManager.generateLoopingSound(applicationState, mContext, videoFactory);
				if (loopingSoundPath != null) {
					command.clear();
					command.add(mContext.get().getFilesDir().getPath() + "/ffmpeg");
					command.add("-y");
					command.add("-i");
					command.add(loopingSoundPath);
					command.add("-i");
					command.add(KUtils.audioDir + "mixed.aac");
					command.add("-filter_complex");
					command.add("amix=inputs=2");
					command.add("-strict");
					command.add("-2");
					command.add(KUtils.audioDir + "muxed.aac");

					String[] commandMix = new String[command.size()];
					command.toArray(commandMix);
					//Run this command
					mManager.runCommand(commandMix);

					new File(KUtils.audioDir + "muxed.aac").renameTo(new File(KUtils.audioDir + "mixed.aac"));
				}
			}
			Log.i(TAG, "Concated Sounds in ms: " + (System.currentTimeMillis() - soundTS));
			if (frameInputInfo.isDurationLimited()) {
				// The cast applies before the division, so 20500 ms becomes 20 seconds.
				int duration = (int) RenderingInfoFactory.getDuration(mContext.get(), videoFactory.getRenderingInfo()) / 1000;
				mManager.fadeOutputFile(command, mContext, duration);
			}
			mManager.isSoundMixed = true;
		}
	}

	static class JoinSoundsThread extends Thread {
		final RenderManager mManager;

		private WeakReference<Activity> mContext;

		GLFrameInputInfo frameInputInfo;

		GLVideoFactory videoFactory;

		public JoinSoundsThread(RenderManager manager, GLFrameInputInfo frameInputInfo,
								GLVideoFactory videoFactory, Activity context) {
			this.mManager = manager;
			this.frameInputInfo = frameInputInfo;
			this.videoFactory = videoFactory;
			mContext = new WeakReference<>(context);
		}

		@Override
		public void run() {
			long soundTS = System.currentTimeMillis();
			String loopedAudioPath = null;
			ArrayList<String> command = new ArrayList<>();
			ApplicationState applicationState = (ApplicationState) mContext.get().getApplicationContext();
			//Before calling this function make sure the user wants looped audio.
			if (applicationState.getMediaCache().hasSoundtrack() && applicationState.getMediaCache().getSoundtrack().isLooped()) {
				loopedAudioPath = mManager.generateLoopingSound(applicationState, mContext, videoFactory);
			}
			mManager.adjustVideoSounds(mContext, frameInputInfo);
			command.clear();
			command.add(mContext.get().getFilesDir().getPath() + "/ffmpeg");
			command.add("-y");
			int count = frameInputInfo.getPlaceholders().size();
			// Example: four placeholders, one without media, one with volume 0 and two with sound,
			// plus a looped track, give 4 − 2 + 1 = 3.
			int audioFilesCount = count;
			for (int i = 0; i < count; i++) {
				GLPlaceholderInfo placeholder = frameInputInfo.getPlaceholders().get(i);
				//No need to waste time doing all this below, if some critical data is null.
				if (placeholder == null || TextUtils.isEmpty(placeholder.getMediaPath())) {
					audioFilesCount--;
					continue;
				}

				String[] pathParts = placeholder.getMediaPath().split("/");
				String pppFile = pathParts[pathParts.length - 1].replace(".ppp", "");
				int volume = placeholder.getVolume();

				File audioFile = new File(KUtils.audioDir + pppFile + ".aac");
				if (audioFile.exists() && volume > 0) {
					command.add("-i");
					if (volume < 95) {
						command.add(KUtils.adjustedAudioDir + pppFile + ".aac");
					} else {
						command.add(KUtils.audioDir + pppFile + ".aac");
					}
				} else {
					audioFilesCount--;
				}
			}

			//This is optional
			if (loopedAudioPath != null) {
				command.add("-i");
				command.add(loopedAudioPath);
				audioFilesCount++;
			}

			//If there is only one audio file, no need for FFMPEG. Just copy to mIXED.
			if (audioFilesCount == 1) {
				try {
					// With exactly one "-i" pair, the last element is that input's path. When a
					// looped track exists it is always the last pair added.
					File source = new File(command.get(command.size() - 1));
					File dst = new File(KUtils.audioDir + "mixed.aac");
					KUtils.copyFile(source, dst);
				} catch (IOException e) {
					if (e != null) {
						Log.e(TAG, "Error while copying 1 audio file\n" + e.getMessage());
					}
				}
			} else {

				command.add("-filter_complex");
				// Example: two clips and a looped track produce "amix=inputs=3".
				command.add("amix=inputs=" + audioFilesCount);
				command.add("-strict");
				command.add("-2");

				command.add(KUtils.audioDir + "mixed.aac");

				String[] commandMix = new String[command.size()];
				command.toArray(commandMix);
				//Run this command
				mManager.runCommand(commandMix);
			}
			Log.i(TAG, "Joined Sounds in ms: " + (System.currentTimeMillis() - soundTS));
			if (frameInputInfo.isDurationLimited()) {
				int duration = (int) RenderingInfoFactory.getDuration(mContext.get(), videoFactory.getRenderingInfo()) / 1000;
				mManager.fadeOutputFile(command, mContext, duration);
			}
			mManager.isSoundMixed = true;
		}
	}

	static class CreateVideoThread extends Thread {
		private WeakReference<Activity> mContext;
		private String finalPath;
		final RenderManager mManager;

		public CreateVideoThread(RenderManager manager, String finalPath, Activity context) {
			this.mManager = manager;
			this.finalPath = finalPath;
			mContext = new WeakReference<>(context);
		}

		@Override
		public void run() {
			long mediaMuxerTS = System.currentTimeMillis();
			Log.i(TAG, "JOIN & CAT COMMAND STARTS HERE");
			ArrayList<String> command = new ArrayList<>();
			command.add(mContext.get().getFilesDir().getPath() + "/ffmpeg");
			command.add("-y");
			//Check if we have a mixed audio file.
			boolean mixedExists = new File(KUtils.audioDir + "mixed.aac").exists();
			if (mixedExists) {
				command.add("-i");
				command.add(KUtils.audioDir + "mixed.aac");
			}
			command.add("-i");
			command.add(KUtils.renderingDir + "out.h264");
			command.add("-r");
			command.add(String.valueOf(mManager.FPS));
			command.add("-c:v");
			command.add("copy");
			if (mixedExists) {
				command.add("-c:a");
				command.add("copy");
				command.add("-bsf:a");
				command.add("aac_adtstoasc");
			}
			command.add("-strict");
			command.add("-2");
			command.add(finalPath);
			String[] commandJoin = new String[command.size()];
			command.toArray(commandJoin);
			//Run this command
			mManager.runCommand(commandJoin);
			command.clear();
			if (mixedExists) {
				KUtils.clearAudioFiles();
			}
			KUtils.clearTempFiles();
			Log.i(TAG, "Joined Video in ms: " + (System.currentTimeMillis() - mediaMuxerTS));
			mManager.isDone = true;
		}
	}

	/**
	 * Runs the argument vector directly, with no shell, and adds the process to mProcesses. It
	 * reads the combined output in 4096-char chunks until the end, waits for exit and logs the
	 * output at debug level. The exit code is not consulted, and an IOException or an interruption
	 * returns false.
	 */
	final boolean runCommand(String[] command) {
		boolean isSuccess = false;
		try {
			// stderr is merged into stdout, so ffmpeg's log never fills a pipe that is not being read.
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			mProcesses.add(process);
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			int read;
			char[] buffer = new char[4096];
			StringBuffer stringBuffer = new StringBuffer();
			//Read Output
			while ((read = bufferedReader.read(buffer)) > 0) {
				stringBuffer.append(buffer, 0, read);
			}
			// The output is read to the end before waiting for the process.
			process.waitFor();
			bufferedReader.close();
			String output = stringBuffer.toString();
			Log.d(TAG, output);
			// Empty output counts as success. Otherwise success means the output lists a second
			// stream. Callers here ignore the result.
			if (output.contentEquals("")) {
				isSuccess = true;
			} else {
				//Looks if there is audio. Any audio.
				isSuccess = output.contains("Stream #0:1:");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * Writes filesDir/quiet_sound.aac once: a second of stereo silence that keeps the place of a
	 * clip with no sound of its own in concat mode.
	 */
	final void writeQuietSound(Context context) {
		// The existence check means ffmpeg runs at most once for this file. The lavfi anullsrc
		// input needs no source file, and the output is 44.1 kHz AAC at 32 kbit/s.
		File quietSound = new File(context.getFilesDir(), "quiet_sound.aac");
		if (!quietSound.exists()) {
			runCommand(new String[]{context.getFilesDir().getPath() + "/ffmpeg", "-y", "-f", "lavfi", "-i",
					"anullsrc=r=44100:cl=stereo", "-t", "1", "-c:a", "aac", "-b:a", "32k", "-strict", "-2", quietSound.getPath()});
		}
	}

	/**
	 * Clears and reuses the caller's list, so the caller's last command is overwritten. It fades
	 * in over the first 3 s and out over the last 3 s; for example, a duration of 20 gives
	 * "afade=t=in:ss=0:d=3,afade=t=out:st=17:d=3". The result goes to muxed.aac and is then
	 * renamed onto mixed.aac.
	 */
	final void fadeOutputFile(ArrayList<String> command, WeakReference<Activity> context, int duration) {
		Log.i(TAG, "FADING STARTED");
		long fadeTs = System.currentTimeMillis();
		command.clear();
		command.add(context.get().getFilesDir().getPath() + "/ffmpeg");
		command.add("-y");
		command.add("-i");
		command.add(KUtils.audioDir + "mixed.aac");
		command.add("-af");
		command.add("afade=t=in:ss=0:d=3,afade=t=out:st=" + (duration - 3) + ":d=3");
		command.add("-strict");
		command.add("-2");
		command.add(KUtils.audioDir + "muxed.aac");
		String[] commandMix = new String[command.size()];
		command.toArray(commandMix);
		//Run this command
		runCommand(commandMix);
		new File(KUtils.audioDir + "muxed.aac").renameTo(new File(KUtils.audioDir + "mixed.aac"));
		Log.i(TAG, "Faded Sounds in ms: " + (System.currentTimeMillis() - fadeTs));
	}

	/**
	 * For each placeholder whose .aac exists with a volume below 95, writes a scaled copy under
	 * the same name into adjustedAudioDir; for example, 50 gives "volume=0.5". A volume of 0
	 * produces a silent copy, which concat mode uses, while JoinSoundsThread skips such clips.
	 */
	final void adjustVideoSounds(WeakReference<Activity> context, GLFrameInputInfo frameInputInfo) {
		ArrayList<String> command  = new ArrayList<>();
		int count = frameInputInfo.getPlaceholders().size();
		for (int i = 0; i < count; ++i) {
			GLPlaceholderInfo placeholder = frameInputInfo.getPlaceholders().get(i);
			//No need to waste time doing all this below, if some critical data is null.
			if (placeholder == null || TextUtils.isEmpty(placeholder.getMediaPath())) {
				continue;
			}
			String[] pathParts = placeholder.getMediaPath().split("/");
			String pppFile = pathParts[pathParts.length - 1].replace(".ppp", "");
			int volume = placeholder.getVolume();
			File audioFile = new File(KUtils.audioDir + pppFile + ".aac");
			if (audioFile.exists() && volume < 95) {
				//Adjust Volume manually.
				command.clear();
				command.add(context.get().getFilesDir().getPath() + "/ffmpeg");
				command.add("-y");
				command.add("-i");
				command.add(KUtils.audioDir + pppFile + ".aac");
				command.add("-af");
				command.add("volume=" + (volume / 100.0f));
				command.add("-strict");
				command.add("-2");
				command.add(KUtils.adjustedAudioDir + pppFile + ".aac");
				String[] commandMix = new String[command.size()];
				command.toArray(commandMix);
				//Run this command
				runCommand(commandMix);
			}
		}
		command.clear();
	}

	/**
	 * loopSoundDuration is the chosen soundtrack section, endMs − startMs. The target length is
	 * the render duration when an audio plugin is present, and otherwise the section length. The
	 * soundtrack is copied to audioDir, cut to its section, repeated and cut to the target with
	 * the soundtrack volume applied, and written back to the same path. It returns that path, or
	 * null if the copy fails.
	 */
	final String generateLoopingSound(ApplicationState applicationState, WeakReference<Activity> context, GLVideoFactory videoFactory) {
		String tmpPath = null;
		ArrayList<String> command = new ArrayList<>();
		//Milliseconds
		int loopSoundDuration = applicationState.getMediaCache().getSoundtrack().getEndMs() - applicationState.getMediaCache().getSoundtrack().getStartMs();
		int audioPluginDuration = 0;
		if (videoFactory.getRenderingInfo().hasAudioPlugin()) {
			audioPluginDuration = (int) RenderingInfoFactory.getDuration(context.get(), videoFactory.getRenderingInfo());
		} else {
			if (applicationState.getMediaCache().hasSoundtrack() && applicationState.getMediaCache().getSoundtrack().isLooped()) {
				audioPluginDuration = loopSoundDuration;
			}
		}
		String[] pathParts = applicationState.getMediaCache().getSoundtrack().getPath().split("/");
		String pppFile = pathParts[pathParts.length - 1].replace(".ppp", "");
		String path = KUtils.audioDir + pppFile + ".aac";
		try {
			KUtils.copyFile(new File(applicationState.getMediaCache().getSoundtrack().getPath()), new File(path));
			tmpPath = path;
		} catch (IOException e) {
			tmpPath = null;
			e.printStackTrace();
		}
		if (tmpPath != null) {
			//Normal 1 loop case.
			int loops = 1;
			// Example: a target of 25000 and a section of 10000 give ceil(2.5) = 3, then 4 loops.
			// Four copies (40 s) are concatenated and cut to 25 s below.
			if (audioPluginDuration > loopSoundDuration) {
				loops = (int) Math.ceil(audioPluginDuration / (double) loopSoundDuration);
				++loops;
			}
			long loopedAudioStart = applicationState.getMediaCache().getSoundtrack().getStartMs();
			//Cut excess audio on the front.
			command.add(context.get().getFilesDir().getPath() + "/ffmpeg");
			command.add("-y");
			command.add("-ss");
			command.add(KUtils.formatTime(loopedAudioStart));
			command.add("-i");
			command.add(tmpPath);
			command.add("-t");
			if (loops == 1) {
				// With -ss before -i, -t is a length: one loop is cut to the render's length.
				command.add(KUtils.formatTime(audioPluginDuration));
			} else {
				command.add(KUtils.formatTime(loopSoundDuration));
			}
			command.add("-strict");
			command.add("-2");
			command.add(KUtils.audioDir + "temp.aac");
			String[] commandMix = new String[command.size()];
			command.toArray(commandMix);
			runCommand(commandMix);
			command.clear();
			// Each ffmpeg run writes temp.aac and the result is renamed back, so the input and
			// output of every run are different files.
			new File(KUtils.audioDir + "temp.aac").renameTo(new File(path));

			command.add(context.get().getFilesDir().getPath() + "/ffmpeg");
			command.add("-y");
			command.add("-i");
			StringBuilder concatBuilder = new StringBuilder("concat:");
			for (int i = 0; i < loops; ++i) {
				// With 4 loops the input becomes "concat:P|P|P|P", where P is the trimmed section.
				concatBuilder.append(path);
				if (i < loops - 1) {
					concatBuilder.append("|");
				}
			}
			command.add(concatBuilder.toString());
			command.add("-t");
			command.add(KUtils.formatTime(audioPluginDuration));
			command.add("-af");
			// The soundtrack volume is scaled here, for example 80 gives "volume=0.8".
			command.add("volume=" + (applicationState.getMediaCache().getSoundtrack().getVolume() / 100.0f));
			command.add("-strict");
			command.add("-2");
			command.add(KUtils.audioDir + "temp.aac");
			commandMix = new String[command.size()];
			command.toArray(commandMix);
			runCommand(commandMix);
			new File(KUtils.audioDir + "temp.aac").renameTo(new File(path));
		}
		return tmpPath;
	}

	/**
	 * Flag 0 marks a captured frame and flag 4 the end of the stream. The end marker carries a
	 * null bitmap, and free resets the flag to 0.
	 */
	static final class BmpQueueElement {
		int flag;

		final Bitmap bmp;

		BmpQueueElement(Bitmap bmp, int flag) {
			this.flag = flag;
			this.bmp = bmp;
		}
	}

	/**
	 * Synchronized because alloc runs on the UI thread while free runs on the encoding thread.
	 */
	static final class BitmapPool {
		int mWidth;
		int mHeight;
		LinkedList<BmpQueueElement> mPool = new LinkedList<>();

		public BitmapPool(int width, int height, int size) {
			mWidth = width;
			mHeight = height;
			for (int i = 0; i < size; ++i) {
				mPool.add(new BmpQueueElement(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), 0));
			}
		}

		public synchronized BmpQueueElement alloc() {
			BmpQueueElement result;
			try {
				result = mPool.removeFirst();
			} catch (NoSuchElementException e) {
				// An empty pool creates a bitmap at the pool's size. Freed elements join the list,
				// so the pool can grow past its initial 20 when encoding lags.
				result = new BmpQueueElement(Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888), 0);
			}
			return result;
		}

		public synchronized void free(BmpQueueElement element) {
			element.flag = 0;
			mPool.add(element);
		}

		/**
		 * Recycles only the bitmaps currently in the list; elements still queued or in use are not
		 * touched. Because it leaves mPool null, it must be the last call on the pool.
		 */
		public synchronized void recycle() {
			for (BmpQueueElement pooled : mPool) {
				if (pooled.bmp != null) {
					pooled.bmp.recycle();
				}
			}
			mPool = null;
		}
	}

	/**
	 * Opened per compat render, written from the encoder callback and closed after capture and
	 * sound have both finished.
	 */
	BufferedOutputStream h264Output;

	/**
	 * Reset to 0 per render and counted in the encoder callback; it is used only for logging.
	 */
	int encodedFrames;

	/**
	 * 25 frames per second, which is passed to ffmpeg as -r and sets the 40 ms capture step.
	 */
	final int FPS = 25;

	/**
	 * Render time in ms from which the next frame may be captured: 1000 / 25 = 40, advanced by 40
	 * per step.
	 */
	int nextCaptureTimeMs = 1000 / FPS;

	int imgCount = 0;

	/**
	 * Set on the UI thread at the first drawn frame and read by the encoding thread's timing log.
	 */
	long startTime = 0;
}
