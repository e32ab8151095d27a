/*
 * Uploads a batch of gallery items one at a time through an OssUploader while a dialog shows
 * progress, and builds a JSON array describing each uploaded file. startUpload resets the counters
 * and JSON buffer, then starts the first item at once if the view exists; otherwise onCreateView
 * starts it. Results arrive on the shared handler: 110 counts an item done and starts the next or
 * closes the array for onComplete, -1 aborts the batch with onError, and 120 moves the progress
 * bar. Dismissing the dialog or destroying its view cancels uploads and drops queued messages.
 */
package im.weshine.stickers.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import im.weshine.stickers.R;
import im.weshine.stickers.bean.CustomGalleryBean;
import im.weshine.stickers.net.OssUploader;
import im.weshine.stickers.share.gif.GifDecoder;
import im.weshine.stickers.util.DeviceUtils;
import im.weshine.stickers.util.FileUtils;
import im.weshine.stickers.util.StringUtils;
import im.weshine.stickers.util.ThreadUtils;
import im.weshine.stickers.util.ToastUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class UploadDialog extends BaseDialogFragment implements View.OnClickListener{

	private TextView progressText;
	private ProgressBar progressBar;
	private ArrayList<CustomGalleryBean> items;
	/**
	 * Batch size, and how many items still await a 110 or -1 result; the index of the item in
	 * flight is total minus remaining.
	 */
	private int total;
	private int remaining;
	private UploadCallback listener;
	private OssUploader uploader;
	/**
	 * JSON array under construction: "[" followed by one object ending in "}," per started item.
	 */
	private StringBuilder json;
	/**
	 * Set when startUpload runs before the view is inflated, so that onCreateView starts the first
	 * upload instead.
	 */
	private boolean pendingStart;
	private ImageView cancelButton;
	public interface UploadCallback{
		public void onComplete(String result);
		public void onCancel();

		void onError();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Matches the dialog style to whether the host activity's window has FLAG_FULLSCREEN.
		int flag = getActivity().getWindow().getAttributes().flags;
		if((flag & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN){
			setStyle(STYLE_NORMAL, R.style.TranslucentNoTitleBarNoAnimFullscreen);
		} else {
			setStyle(STYLE_NORMAL, R.style.InputTranslucentNoTitleBar);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().getAttributes().windowAnimations = R.style.dialogAnim;  //添加动画
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_upload,container);
		progressText = view.findViewById(R.id.text_progress);
		progressBar = view.findViewById(R.id.progress_bar);
		cancelButton = view.findViewById(R.id.btn_cancel);
		View animContainer = view.findViewById(R.id.anim_container);
		// The root and the animation container also send clicks to onClick, but their ids match no
		// case there, so taps on them do nothing.
		animContainer.setOnClickListener(this);
		view.findViewById(R.id.dialog_root_container).setOnClickListener(this);
		// Finishes a startUpload call that came before progressText existed; clearing the flag
		// keeps the first item from starting twice.
		if(pendingStart && items!=null){
			pendingStart = false;
			CustomGalleryBean item = items.get(0);
			uploadItem(uploader, handler, item);
		}
		cancelButton.setOnClickListener(this);
		return view;
	}

	public void startUpload(ArrayList<CustomGalleryBean> items) {
		this.items = items;
		if(this.items !=null && this.items.size()>0){
			uploader = new OssUploader();
			total = this.items.size();
			remaining = total;
			json = new StringBuilder();
			json.append("[");
			if(progressText!=null){
				CustomGalleryBean item = items.get(0);
				uploadItem(uploader, handler, item);
			}else{
				pendingStart =true;
			}
		}
	}

	/**
	 * Starts the upload of one main file and appends one JSON object ending in "},". A null path
	 * returns before any upload or JSON, failing the batch as a missing file does.
	 */
	private void uploadItem(OssUploader uploader, Handler handler, CustomGalleryBean item) {
		if(item.sdcardPath==null){
			Message message = handler.obtainMessage(-1);
			message.getData().putString("error_msg", "文件不存在");
			handler.sendMessage(message);
			return;
		}
		String dir = "image/";
		if(item.type==2){
			dir = "video/";
		}
		String fileExt = getExtension(item.sdcardPath);
		// The key hashes the current time, device id and path, so uploading the same file again
		// gives a new name; the thumbnail keys reuse it.
		final String identification = DeviceUtils.md5(System.currentTimeMillis() + DeviceUtils.getWeshineUuid() + item.sdcardPath);
		uploader.uploadFile(item.sdcardPath, dir + identification + fileExt,handler);
		// Shows the item in flight: with total 3 and remaining 3 it reads 1/3.
		progressText.setText("稍等，小闪正拼命上传中"+(total - remaining + 1)+"/" + total);
		/**
		 * 	{
		 "path":"图片地址",
		 "thumbnail":"缩略图",
		 "type":"分类",
		 "file_size":"文件大小",
		 "file_md5":"文件md5",
		 "width":"宽度",
		 "height":"高度",
		 "duration":"时长",
		 "frames":"总帧数"
		 }
		 */
		json.append("{");
		if(!StringUtils.isNullOrEmpty(item.sdcardPath))
			json.append("\"path\":\"").append(dir).append(identification).append(fileExt).append("\",");
		// Still images and GIFs with a missing dimension are decoded in full to read width and
		// height, which are written back into the item; if decoding fails, the zeros stay.
		if((item.type==0||item.type==1) && (item.width==0 || item.height==0)){
			Bitmap bitmap = BitmapFactory.decodeFile(item.sdcardPath);
			if(bitmap!=null){
				item.height =bitmap.getHeight();
				item.width = bitmap.getWidth();
				bitmap.recycle();
			}
		}
		json.append("\"file_size\":\"").append(item.size).append("\",");
		json.append("\"width\":\"").append(item.width).append("\",");
		json.append("\"height\":\"").append(item.height).append("\",");
		// The type is the extension without its dot, so ".gif" gives gif; png is used when no
		// extension was found.
		json.append("\"type\":\"").append(fileExt==null?"png":fileExt.replace(".","")).append("\",");
		final String fileMd5 = FileUtils.getFileMd5(item.sdcardPath);
		if(!StringUtils.isNullOrEmpty(fileMd5))json.append("\"file_md5\":\"").append(fileMd5).append("\",");
		String thumbExt = getExtension(item.thumbPath);
		switch (item.type){
			case 1:
				// If the GIF decoder yields no bitmap, the item's own thumbnail file is uploaded
				// instead; with neither, no thumbnail or frames field is written. Read errors are
				// only logged, and the item still goes on.
				GifDecoder decoder = new GifDecoder();
				InputStream in = null;
				try {
					in = new FileInputStream(item.sdcardPath);
					decoder.read(in);
					Bitmap bitmap = decoder.getBitmap();
					if(bitmap!=null){
						// Thumbnail uploads get no handler, so only the main file's result
						// advances the batch.
						uploader.uploadBitmap(bitmap, "thumbnail/"+identification+".png",null);
						json.append("\"thumbnail\":\"").append("thumbnail/").append(identification).append(".png").append("\",");
						json.append("\"frames\":\"").append(decoder.getFrameCount()).append("\",");
					}else{
						if(!StringUtils.isNullOrEmpty(item.thumbPath)){
							uploader.uploadFile(item.thumbPath,"thumbnail/"+identification+thumbExt,null);
							json.append("\"thumbnail\":\"").append("thumbnail/").append(identification).append(thumbExt).append("\",");
							json.append("\"frames\":\"").append(decoder.getFrameCount()).append("\",");
						}
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}catch (IOException e) {
					e.printStackTrace();
				}finally {
					if (in!=null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			case 2:
				// Stored in whole seconds by integer division: 4500 ms gives 4.
				json.append("\"duration\":\"").append(item.dur/1000L).append("\",");
				// The frame is grabbed and uploaded on a daemon thread, so the thumbnail key below
				// is written without waiting for that upload or knowing whether it worked.
				ThreadUtils.startDaemon(new Thread(){
					@Override
					public void run() {
						MediaMetadataRetriever retriever = new MediaMetadataRetriever();
						try {
							retriever.setDataSource(item.sdcardPath);
							Bitmap bitmap = retriever.getFrameAtTime();
							uploader.uploadBitmap(bitmap, "thumbnail/"+identification+".png",null);
						} catch (RuntimeException e) {
							e.printStackTrace();
						} finally {
							try {
								retriever.release();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				});
				json.append("\"thumbnail\":\"").append("thumbnail/").append(identification).append(".png").append("\",");
				break;
		}
		// Every field ends in a comma and file_size is always written, so this strips the comma
		// after this object's last field.
		json.deleteCharAt(json.lastIndexOf(","));
		json.append("},");
		if(item.type!=0){

		}
	}

	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {

			Bundle info = msg.getData();
			switch (msg.what){
				// One main file finished: with total 3, the first 110 leaves remaining at 2 and
				// starts items.get(1), and the third 110 closes the array.
				case 110:
					remaining--;
					if(remaining<=0){
						if(json!=null && json.length()>0){
							// Turns the last object's trailing "}," into "}" before closing, so
							// [{...},{...}, becomes [{...},{...}].
							json.deleteCharAt(json.lastIndexOf(","));
							json.append("]");
						}
						if(listener!=null)listener.onComplete(json==null?null:json.toString());
						items = null;
						dismiss();
					}else{
						progressText.setText("稍等，小闪正拼命上传中"+(total - remaining + 1)+"/" + total);
						CustomGalleryBean item = items.get(total-remaining);
						uploadItem(uploader, handler, item);
					}
					break;
				// Any failure ends the whole batch: pending uploads are cancelled and the items
				// not yet uploaded are dropped.
				case -1:
					remaining--;
					if(info!=null){
						ToastUtils.showToast("文件上传出错:"+info.getString("error_msg"));
					}else{
						ToastUtils.showToast("文件上传出错");
					}
					release();
					items = null;
					if(listener!=null)listener.onError();
					dismiss();
					break;
				case 120:
					if(info!=null){
						// The value comes from the bundle under "progress" and goes to the bar
						// unchanged.
						int progress = info.getInt("progress");
						progressBar.setProgress(progress);
					}
					break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			// Both cancel ids report onCancel and then dismiss, which runs release through
			// onDismiss.
			case R.id.btn_cancel:
			case R.id.btn_dialog_cancel:
				ToastUtils.showToast("取消");
				if(listener!=null)listener.onCancel();
				dismiss();
				break;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		release();
		super.onDismiss(dialog);
	}

	@Override
	public void onDestroyView() {
		release();
		super.onDestroyView();
	}

	/**
	 * Runs from both onDismiss and onDestroyView; removing the three message codes drops results
	 * already queued, so they cannot update views or call the listener after closing.
	 */
	private void release() {
		if(uploader!=null)uploader.cancelAll();
		if(handler!=null){
			handler.removeMessages(120);
			handler.removeMessages(110);
			handler.removeMessages(-1);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void setListener(UploadCallback listener) {
		this.listener = listener;
	}
	/**
	 * Returns the text from the last dot, or null when the url is null or has no dot. Anything
	 * after '!', '?' or '|' is cut, so "pic.jpg?w=100" gives ".jpg", while "pic.png" passes the
	 * pattern and returns ".png" at once.
	 */
	private String getExtension(String url){
		if(url!=null&&url.contains(".")){
			String fileExt = url.substring(url.lastIndexOf('.'));
			if(fileExt.matches("^.\\w+$")){
				return fileExt;
			}
			if(fileExt.contains("!")){
				fileExt = fileExt.substring(0, fileExt.indexOf('!'));
			}
			if(fileExt.contains("?")){
				fileExt = fileExt.substring(0, fileExt.indexOf('?'));
			}
			if(fileExt.contains("|")){
				fileExt = fileExt.substring(0, fileExt.indexOf('|'));
			}
			return fileExt;
		}else{
			return null;
		}
	}

}
