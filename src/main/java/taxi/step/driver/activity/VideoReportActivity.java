/*
 * Shows a list of video reports that merges reports held by the app with local files named
 * "report_..." in the app files directory, and lets the driver record a new video. makeVideo
 * creates an empty temp file named "t_report_" plus a timestamp and launches the camera.
 * onActivityResult copies the returned video into that file, then renames it without "t_" so the
 * list picks it up. The temp name is kept in the saved-state bundle across recreation. A report
 * request starts on create, and EventManager callbacks, received only between onResume and
 * onPause, rebuild the list on the UI thread.
 */
package taxi.step.driver.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import taxi.step.driver.EventManager;
import taxi.step.driver.R;
import taxi.step.driver.STDriverApp;
import taxi.step.driver.api.GetReportsRequest;
import taxi.step.driver.entity.Report;
import taxi.step.driver.event.ReportLoadedListener;
import taxi.step.driver.event.ReportsUpdatedListener;

public class VideoReportActivity extends BaseActivity implements View.OnClickListener,
		ReportLoadedListener, ReportsUpdatedListener {

	private static final String LOG_TAG = "VideoReportActivity";

	/**
	 * Request code passed to the camera intent and checked in onActivityResult.
	 */
	private static final int RECORD_VIDEO = 1;
	private static final String TMP_FILE_NAME_BUNDLE_KEY="TmpFileNameBundleKey";

	private Button startReportButton = null;
	private ListView reportsListView = null;
	private String reportPath;
	private ArrayList<Report> reportsToShow;
	/**
	 * Set by makeVideo and read back in onActivityResult; it is saved and restored through the
	 * bundle because the activity can be recreated while the camera app runs.
	 */
	private String reportTmpFileName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_videoreport);

		Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(myToolbar);

		startReportButton = (Button) findViewById(R.id.start_report);
		startReportButton.setOnClickListener(this);

		reportsListView = (ListView) findViewById(R.id.lvReport);
		
		// The trailing slash lets bare file names be appended directly.
		reportPath = getFilesDir()+"/";

		ArrayList<Report> reports = new ArrayList<Report>();
		// Placeholder row built the same way as local-file rows, shown until a later call to
		// initReportList replaces the list.
		reports.add(new Report(1, "Загрузка...", "",null,""));

		initReportList(reports);

		if (savedInstanceState != null) {
			reportTmpFileName = savedInstanceState.getString(TMP_FILE_NAME_BUNDLE_KEY);
		}

		// GetReportsRequest runs on a separate thread so onCreate does not wait on it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				new GetReportsRequest(VideoReportActivity.this).execute();
			}
		}).start();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// These registrations are undone in onPause, so events reach this activity only while it
		// is in the foreground.
		EventManager eventManager = STDriverApp.getApplication(this).getEventManager();
		eventManager.addReportLoadedListener(this);
		eventManager.addReportsUpdatedListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		EventManager eventManager = STDriverApp.getApplication(this).getEventManager();
		eventManager.removeReportLoadedListener(this);
		eventManager.removeReportsUpdatedListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.start_report) {
			makeVideo();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Hides the menu entry that leads to this same screen.
		menu.findItem(R.id.menu_videoreport).setVisible(false);

		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RECORD_VIDEO && resultCode == RESULT_OK) {

			try {
				// data.getData() is the content URI of the recorded video returned by the camera
				// app.
				AssetFileDescriptor videoAsset = getContentResolver().openAssetFileDescriptor(data.getData(), "r");
				FileInputStream fis = videoAsset.createInputStream();
				File tmpFile = new File(reportPath+reportTmpFileName);
				FileOutputStream fos = new FileOutputStream(tmpFile);

				// Copies in 1 KB chunks until read returns -1 at end of stream.
				byte[] buf = new byte[1024];
				int len;

				while ((len = fis.read(buf)) > 0) {
					fos.write(buf, 0, len);
				}
				fis.close();
				fos.close();
			}
			catch (IOException exc){
				Log.e(LOG_TAG,"onActivityResult: exception = "+exc.getMessage());
				exc.printStackTrace();
				// Removes the partial temp file, and the return skips the rename, so a failed copy
				// never shows up as a report.
				new File(reportPath+reportTmpFileName).delete();
				return;
			}

			File tmpFile = new File(reportPath+reportTmpFileName);

			// substring(2) drops the leading "t_", e.g. "t_report_dd.MM.yyyy hh-mm-ss" becomes
			// "report_dd.MM.yyyy hh-mm-ss", which initReportList matches by prefix. A failed copy
			// deletes the temp file above and lists nothing.
			tmpFile.renameTo(new File(reportPath+reportTmpFileName.substring(2)));
			// Rebuilds the list from the app's reports plus local files, which now include the
			// renamed video.
			initReportList(STDriverApp.getApplication(this).getReports());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString(TMP_FILE_NAME_BUNDLE_KEY,reportTmpFileName);
	}

	private void makeVideo() {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy hh-mm-ss");
		// The name is "t_report_" followed by the date in the pattern above; the "t_" prefix keeps
		// it out of the list until the copy finishes.
		reportTmpFileName="t_report_"+sdf.format(date);
		try {
			Log.i(LOG_TAG,"makeVideo: openFileOutput for file = "+reportTmpFileName);
			// Creates an empty private file under that name and closes it immediately; any failure
			// is only logged and recording still starts.
			openFileOutput(reportTmpFileName,MODE_PRIVATE).close();
		}
		catch (Exception exc){
			Log.e(LOG_TAG,"makeVideo: exception = "+exc.getMessage());
			exc.printStackTrace();
		}

		// No output URI is passed, so the camera app returns the video's URI in the result intent,
		// which onActivityResult copies.
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		startActivityForResult(intent, RECORD_VIDEO);
	}

	private void initReportList(List<Report> reports) {
		// A new list is built, so the caller's list is not modified; the caller's reports come
		// first, then local files.
		reportsToShow = new ArrayList<>(reports);

		String[] reportsNamesOnFileSystem = getFilesDir().list();
		for (String reportNameOnFileSystem : reportsNamesOnFileSystem) {
			// Temp files begin with "t_report_", so only finished copies match this prefix.
			if (reportNameOnFileSystem.startsWith("report_")) {
				reportsToShow.add(new Report(1,reportNameOnFileSystem,"",null,""));
			}
		}

		reportsListView.setAdapter(new ReportsListViewAdapter(reportsToShow));
	}

	@Override
	public void onReportLoaded() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(VideoReportActivity.this,"Отчет успешно отправлен", Toast.LENGTH_LONG).show();
			}
		});
		new GetReportsRequest(this).execute();
	}

	@Override
	public void reportsUpdated() {
		// The reports are read on the callback thread, but initReportList touches views, so it
		// runs on the UI thread.
		final List<Report> reports = STDriverApp.getApplication(this).getReports();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				initReportList(reports);
			}
		});
	}

	/**
	 * Listview adapter for report entries
	 */
	private class ReportsListViewAdapter extends BaseAdapter{

		private LayoutInflater inflater = null;
		private List<Report> data = null;
		/**
		 * True when the adapter got null or an empty list; its single placeholder row then shows
		 * text only, with no button or spinner.
		 */
		private boolean noFiles = false;

		public ReportsListViewAdapter(List<Report> data){
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.data = data;
			if(data==null || data.size()==0) {
				noFiles = true;
				this.data = new ArrayList<Report>() ;
				this.data.add(new Report(1, "Отсутствуют", "",null,""));
			}
		}

		@Override
		public int getCount() {
			if(data!=null) {
				return data.size();
			}
			return 0;
		}

		@Override
		public Report getItem(int position) {
			if(data!=null && position<data.size()) {
				return data.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			//init or recycle element view
			if (convertView == null)
				convertView = inflater.inflate(R.layout.item_videoreport, parent, false);

			TextView text = (TextView) convertView.findViewById(R.id.tvName);
			ImageButton buttonView = (ImageButton) convertView.findViewById(R.id.bnView);
			ImageView toLoad = (ImageView) convertView.findViewById(R.id.ivYetToLoad);
			// Reset on every bind because a recycled view may still show the spinner from a
			// local-file row.
			toLoad.setVisibility(View.GONE);

			if(position < data.size()) {
				if (noFiles) {
					buttonView.setVisibility(View.GONE);
					text.setText(getItem(position).getName());
				}
				else {
					String reportUrl = getItem(position).getUrl();
					String reportFileName = getItem(position).getName();
					String comment = getItem(position).getComment();
					Boolean isFine = getItem(position).isFine();

					// Rows with a URL are server reports with a view button; rows with only a name
					// are local files, shown with a spinner.
					if(reportUrl!=null && reportUrl.length()>0) {
						//show uploaded report
						buttonView.setVisibility(View.VISIBLE);
						String fileNameToShow = reportFileName;
						// The third "_" part of the URL, cut at its first ".", is read as epoch
						// milliseconds; for example "a_b_1500000000000.mp4" yields 1500000000000,
						// which is then formatted as the title.
						String[] partsOfName = reportUrl.split("_");
						if(partsOfName.length>2) {
							String timeFromName=partsOfName[2].split("[.]")[0];
							long time = Long.parseLong(timeFromName);
							SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy hh-mm-ss");
							fileNameToShow = "Отчёт от " + sdf.format(new Date(time));
							// A null isFine means pending review, true means accepted, and false
							// means rejected, with the comment appended.
							text.setText(Html.fromHtml(fileNameToShow + (isFine == null ?
											" <font color=\"#B2B200\">⌛ в проверке</font>" :
											(isFine ?
													"<font color=\"green\">✓ проверено</font>" :
													"<font color=\"red\">✗ отклонено: " + comment + "</font>")
							)));
						}

						// Copied into a final variable so the click listener can pass it to
						// ReportActivity along with the item's URL.
						final String title = fileNameToShow;
						buttonView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.putExtra("url", getItem(position).getUrl());
								intent.putExtra("name", title);
								intent.setClass(VideoReportActivity.this, ReportActivity.class);
								startActivity(intent);
							}
						});
					} else if(reportFileName!=null && reportFileName.length()>0) {
						//show local file
						buttonView.setVisibility(View.GONE);
						// Replaces the "report_" prefix with a label, so the timestamp stays in
						// the displayed name.
						String reportNameToShow = reportFileName.replace("report_", "Отчёт от ");
						text.setText(reportNameToShow);
						buttonView.setVisibility(View.GONE);

						//anim
						RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,0.5f );
						rotateAnimation.setInterpolator(new LinearInterpolator());
						rotateAnimation.setDuration(500);
						rotateAnimation.setRepeatCount(Animation.INFINITE);
						toLoad.setVisibility(View.VISIBLE);
						toLoad.startAnimation(rotateAnimation);

					}
				}
			}
			return convertView;
		}
	}
}
