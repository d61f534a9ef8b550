/*
 * Shows the saved photos or videos in a six-column grid; the "type" extra picks which, 0 for
 * photos and 1 for videos. In browse mode, tapping a cell opens it in PreviewActivity or
 * ReplayActivity. In edit mode, taps tick cells, and the delete dialog removes the ticked files.
 * files, select, thumbnail and videoLength are parallel arrays indexed by grid position.
 * refreshFileList rebuilds them together, and the adapter and click listener read them by that
 * same position. selectedNum tracks how many select entries are true and is shown as "n/total".
 * Video thumbnails and durations are read eagerly through one FFmpegMediaMetadataRetriever, which
 * is released in onDestroy.
 */
package app.obladex.planecontroller.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.obladex.planecontroller.R;
import app.obladex.planecontroller.util.FileUtil;
import app.obladex.planecontroller.util.TransformUtil;
import app.obladex.planecontroller.util.UIUtil;

import com.squareup.picasso.Picasso;

import java.io.File;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class MediaListActivity extends Activity implements View.OnClickListener {
  // columns in the grid
  private static final int GRID_COLUMNS = 6;
  
  // operation mode
  private static final int BROWSE = 0;
  /**
   * operationMode holds BROWSE or EDIT, and switchOperationMode flips between them.
   */
  private static final int EDIT = 1;

  private View editBar;
  private GridView gridHolder;

  private AlertDialog deleteWarning;
  private MyGridViewAdapter adapter;
  private LayoutInflater inflater;
  
  private FFmpegMediaMetadataRetriever metadataRetriever;

  private TextView selected;
  private ImageView edit;
  
  /**
   * There is one flag per entry in files, at the same index; refreshFileList replaces this array
   * whenever the list changes.
   */
  private boolean[] select;
  private String[] files, videoLength;
  /**
   * These two arrays are allocated only for videos; in photo mode they stay null, and an
   * unreadable video leaves null at its index.
   */
  private Bitmap[] thumbnail;
  
  private int mediaType = 0;                // photo or video
  private int operationMode = BROWSE;       // edit or browse
  private int selectedNum = 0;              // selected items
  private int imageWidth;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.media_list_layout);
    init();
  }

  private void init() {
    // 0: photo, 1: video
    mediaType = getIntent().getIntExtra("type", 0);
    inflater = LayoutInflater.from(this);
    // Each cell is square, with a side equal to the first value of getScreenSize divided by six;
    // for example, 1080 / 6 = 180 pixels.
    imageWidth = UIUtil.getScreenSize(this)[0] / GRID_COLUMNS;

    editBar = findViewById(R.id.edit_bar);
    selected = findViewById(R.id.selected);
    edit = findViewById(R.id.edit);
    
    findViewById(R.id.back).setOnClickListener(this);
    findViewById(R.id.edit).setOnClickListener(this);
    findViewById(R.id.delete).setOnClickListener(this);
    findViewById(R.id.select_all).setOnClickListener(this);

    // delete files warning message
    {
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              // Confirming with nothing ticked only closes the dialog, so the list and the mode
              // stay as they are.
              if (selectedNum <= 0) {
                dialog.dismiss();
                return;
              }
              
              // start to delete
              for (int i = 0; i != select.length; ++i) {
                // The result of delete is ignored; a file that could not be removed shows up again
                // after the refresh below.
                if (select[i]) {
                  File file = new File(files[i]);
                  if (file.exists()) file.delete();
                }
              }
              
              // The refresh rebuilds files and resets select to match the new length;
              // switchOperationMode then flips the mode, taking edit mode back to browse.
              refreshFileList();
              switchOperationMode();

              dialog.dismiss();
              break;

            case DialogInterface.BUTTON_NEGATIVE:
              dialog.dismiss();
              break;

            default: break;
          }
        }
      };

      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(getString(R.string.hint_delete_files));
      builder.setPositiveButton(R.string.confirm, listener);
      builder.setNegativeButton(R.string.cancel, listener);
      deleteWarning = builder.create();
    }
    
    // The retriever must exist before refreshFileList, which uses it when listing videos.
    metadataRetriever = new FFmpegMediaMetadataRetriever();
    
    // This must run before the adapter is attached, because getCount reads files.length.
    refreshFileList();
    
    // initialize GridView
    {
      adapter = new MyGridViewAdapter();
      gridHolder = findViewById(R.id.list_holder);
      // The empty view replaces the grid whenever the adapter reports zero items.
      gridHolder.setEmptyView(findViewById(R.id.tv_empty));
      gridHolder.setAdapter(adapter);
      gridHolder.setOnItemClickListener(new MyOnItemClickListener());
    }
  }
  
  private void switchOperationMode() {
    if (operationMode == BROWSE) {
      operationMode = EDIT;
      // Entering edit mode clears every tick, so the counter starts at "0/N".
      unselectAll();
      selected.setVisibility(View.VISIBLE);  // show #selected
      selected.setText(selectedNum + "/" + files.length);
  
      // show "editBar"
      editBar.setVisibility(View.VISIBLE);
      edit.setImageResource(R.drawable.cancel);
    } else {
      operationMode = BROWSE;
      
      // The edit bar becomes INVISIBLE and keeps its space, while the counter becomes GONE and
      // frees its space.
      editBar.setVisibility(View.INVISIBLE);
      selected.setVisibility(View.GONE);
      edit.setImageResource(R.drawable.edit);
    }
  
    // A full redraw is needed so that every visible cell shows or hides its selection layer for
    // the new mode.
    adapter.notifyDataSetChanged();
  }
  
  private void unselectAll() {
    selectedNum = 0;
    for (int i = 0; i != select.length; ++i) select[i] = false;
  
    selected.setText(selectedNum + "/" + select.length);
  }
  
  private void selectAll() {
    selectedNum = select.length;
    for (int i = 0; i != select.length; ++i) select[i] = true;
    
    selected.setText(selectedNum + "/" + select.length);
  }
  
  private void countSelected() {
    selectedNum = 0;
    for (int i = 0; i != select.length; ++i) if (select[i]) ++selectedNum;
    
    selected.setText(selectedNum + "/" + select.length);
  }
  
  private void refreshFileList() {
    files = FileUtil.getFilesInFolder(mediaType);
    // The new array is all false, so countSelected resets selectedNum to 0 and updates the label
    // to the new total.
    select = new boolean[files.length];
    countSelected();
    
    if (mediaType == 1) {
      thumbnail = new Bitmap[files.length];
      videoLength = new String[files.length];
      
      for (int i = 0; i != files.length; ++i) {
        try {
          metadataRetriever.setDataSource(files[i]);
        } catch (IllegalArgumentException e) {
          // An unreadable recording gets a cell with no thumbnail and no duration.
          continue;
        }
        
        // thumbnail
        thumbnail[i] = metadataRetriever.getFrameAtTime();
        
        // duration
        String duration = metadataRetriever.extractMetadata("duration");
        // The duration string read above is passed to TransformUtil.ms2sec, and the result is the
        // text shown on the cell.
        videoLength[i] = TransformUtil.ms2sec(duration);
      }
    }
  }
  
  @Override
  protected void onDestroy() {
    // The retriever is released before super.onDestroy, once no more metadata reads can happen.
    metadataRetriever.release();
    super.onDestroy();
  }
  
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.back: finish(); break;
      case R.id.edit: switchOperationMode(); break;
      case R.id.delete: deleteWarning.show(); break;
      
      case R.id.select_all:
        // This button toggles the selection: with 3 of 5 ticked it ticks all five, and with 5 of 5
        // it clears them. With zero files, 0 < 0 is false, so it takes the clear branch.
        if (selectedNum < files.length) {
          selectAll();
          adapter.notifyDataSetChanged();
        } else {
          unselectAll();
          adapter.notifyDataSetChanged();
        }
        break;
    }
  }
  
  private class MyGridViewAdapter extends BaseAdapter {
    
    @Override
    public int getCount() {
      return files.length;
    }
  
    @Override
    public Object getItem(int position) {
      return files[position];
    }
  
    @Override
    public long getItemId(int position) {
      return position;
    }
  
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Recycled cells are reused; the image and the selection layer are set again on each call,
      // so stale content from another position does not remain.
      if (convertView == null) convertView = inflater.inflate(R.layout.media_item, null);
      
      if (mediaType == 0) {
        // Picasso loads the file in the background and scales it into an imageWidth-by-imageWidth
        // centre-cropped square.
        Picasso.with(MediaListActivity.this)
            .load(new File(files[position]))
            .resize(imageWidth, imageWidth)
            .centerCrop()
            .into((ImageView) convertView.findViewById(R.id.image));
      } else {
        // mediaType stays fixed for the activity's lifetime, so every cell either shows the video
        // overlay or never does, and it is never reset.
        convertView.findViewById(R.id.video_entry).setVisibility(View.VISIBLE);
        ((ImageView) convertView.findViewById(R.id.image)).setImageBitmap(thumbnail[position]);
        ((TextView) convertView.findViewById(R.id.video_length)).setText(videoLength[position]);
      }
      
      // In edit mode, the checkbox and the shadow reflect select[position]; in browse mode, the
      // whole layer is hidden.
      if (operationMode == EDIT) {
        convertView.findViewById(R.id.select_layer).setVisibility(View.VISIBLE);
        ((CheckBox) convertView.findViewById(R.id.checkbox)).setChecked(select[position]);
        convertView.findViewById(R.id.shadow_selected).setVisibility(select[position] ? View.VISIBLE : View.INVISIBLE);
      } else {
        convertView.findViewById(R.id.select_layer).setVisibility(View.INVISIBLE);
      }
      
      return convertView;
    }
  }
  
  private class MyOnItemClickListener implements AdapterView.OnItemClickListener {
  
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      if (operationMode == EDIT) {
        ((CheckBox) view.findViewById(R.id.checkbox)).setChecked(!select[position]);
        select[position] = !select[position];
        view.findViewById(R.id.shadow_selected).setVisibility(select[position] ? View.VISIBLE : View.INVISIBLE);
        countSelected();
      } else {
        Intent intent;
        
        if (mediaType == 0) intent = new Intent(MediaListActivity.this, PreviewActivity.class);
        else intent = new Intent(MediaListActivity.this, ReplayActivity.class);
        
        // The full file path goes in the "path" extra; PreviewActivity reads it with
        // getStringExtra.
        intent.putExtra("path", files[position]);
        startActivity(intent);
      }
    }
  }
  
}
