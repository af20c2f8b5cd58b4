/*
 * Lists the device's videos of at least three seconds in a grid, newest-modified first, once read
 * and write storage permissions are granted. The adapter puts one launcher cell at position 0 and
 * shifts every video by one, so grid position p shows videos.get(p - 1). Tapping a video, or
 * getting a successful result from the external activity that cell 0 starts, wraps the path in a
 * Video and replaces this fragment with a VideoEditFragment on the back stack. The inflated root
 * view is cached, so returning from the back stack reuses the grid and adapter.
 */
package tv.shou.android.ui.editer;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import io.vec.util.DeviceInfo;

import tv.shou.android.R;
import tv.shou.android.base.EventBusFragment;
import tv.shou.android.util.AppUtils;
import tv.shou.android.util.DisplayUtils;
import tv.shou.android.util.SystemUtils;
import tv.shou.android.util.TimeUtils;
import tv.shou.android.widget.GridSpacingItemDecoration;

public class VideoGalleryFragment extends EventBusFragment {

  /**
   * Set in onCreate to 4 on tablets and 3 otherwise. The grid layout manager, the spacing
   * decoration and the adapter's cell-height math all read it, so it must be set before setupList
   * runs from onCreateView.
   */
  private static int columnCount;

  @BindView(android.R.id.empty) View mEmptyView;
  @BindView(R.id.recycler_view) RecyclerView mRecyclerView;
  private GalleryAdapter adapter;
  /**
   * Kept after the first inflate. When the fragment comes back from the back stack, onCreateView
   * returns this same view with its bindings, decoration and adapter instead of building them
   * again.
   */
  private View rootView;
  /**
   * Holds videos in query order. The adapter shares this list and reads it with an offset of one
   * because of the launcher cell.
   */
  private List<Video> videos;
  /**
   * Screen width in pixels, read in setupList before any adapter exists. The adapter uses it to
   * give each cell a height equal to one column's share of the width after spacing.
   */
  private int screenWidth;

  /**
   * Attaches an empty arguments bundle, since the fragment reads no arguments.
   */
  public static VideoGalleryFragment newInstance() {
    Bundle args = new Bundle();
    VideoGalleryFragment fragment = new VideoGalleryFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    columnCount = SystemUtils.isTablet(getActivity()) ? 4 : 3;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.fragment_gallery, container, false);
      // bind view with butter knife
      ButterKnife.bind(this, rootView);
      // set up the list
      setupList();
    }
    return rootView;
  }

  @OnClick(R.id.action_close) void close() {
    getActivity().finish();
  }

  private void setupList()
  {
    // The layout manager and decoration are installed before any adapter, so the grid is ready
    // even while the permission prompt is open.
    screenWidth = DeviceInfo.getScreenSize(getContext()).x;
    GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), columnCount);
    mRecyclerView.setHasFixedSize(true);
    GridSpacingItemDecoration decoration = new GridSpacingItemDecoration(columnCount, DisplayUtils.dpToPx(1.5f), true, 0);
    mRecyclerView.addItemDecoration(decoration);
    mRecyclerView.setLayoutManager(gridLayoutManager);
    // 判断读写权限
    if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED)
        || (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED)) {
      // Request code 1 is the code onRequestPermissionsResult checks before loading. Until the
      // user answers, no adapter is set and the grid stays blank.
      requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
                  Manifest.permission.WRITE_EXTERNAL_STORAGE },
          1);
    } else {
      showVideos();
    }
  }

  /**
   * Runs the MediaStore query on the calling thread, then installs a new adapter with the click
   * listener. Calling it again replaces the previous list and adapter.
   */
  private void showVideos() // 初始化生成RecyclerView的 adapter
  {
    videos = loadVideos(getContext());
    adapter = new GalleryAdapter(getContext(), videos);
    adapter.setOnItemClickListener(itemClickListener);
    mRecyclerView.setAdapter(adapter);
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                   int[] grantResults) {
    // Any denied permission, or a request that returns no results, closes the activity, since
    // the grid has nothing to show without storage access.
    if (requestCode == 1) {
      boolean granted = grantResults.length > 0;
      // Both permissions must be granted, and the first denied result ends the scan.
      for (int result : grantResults) {
        if (result != PackageManager.PERMISSION_GRANTED) {
          granted = false;
          break;
        }
      }
      if (granted) {
        // load videos after permission granted
        showVideos();
      } else {
        getActivity().finish();
      }
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  /**
   * Forwards the adapter's AdapterView-style callback to openItem. The parent argument is null,
   * because onBindViewHolder passes null.
   */
  private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      openItem(position);
    }
  };

  void openItem(int position) {

        switch (position){
            case 0:
                // If the package is installed, its CanvasActivity is started explicitly by
                // component with request code 1, and the result arrives in onActivityResult.
                // Otherwise its market page is opened and no result comes back.
                if (AppUtils.isPackageInstalled(getContext(), "tv.shou.mocr")){
                    Intent intent = new Intent();
                    intent.setAction("mocr.intent.action.MAIN");
                    intent.setComponent(new ComponentName("tv.shou.mocr",
                            "tv.shou.mocr.CanvasActivity"));
                    startActivityForResult(intent, 1);
                }
                else {
                    String uri = "https://play.google.com/store/apps/details?id=tv.shou.mocr";
                    AppUtils.openMarketPage(getContext(), "tv.shou.mocr", uri);
                }
                break;
            default:
                // Undoes the launcher-cell offset. For example, tapping position 3, the fourth
                // cell, opens videos.get(2), the third video.
                Video item = videos.get(position - 1);
                VideoEditFragment fragment = VideoEditFragment.newInstance(item);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                ft.replace(R.id.root_container, fragment);
                // The back-stack entry lets Back return to the gallery and its cached view.
                // commitAllowingStateLoss commits even after the activity has saved its state, but
                // the change can then be lost if that state is restored.
                ft.addToBackStack(null).commitAllowingStateLoss();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request code 1 opens the editor, using the returned
        // intent's videoPath extra. Any other result goes to the superclass.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (requestCode == 1 && resultCode == Activity.RESULT_OK)
            {
                Video item = new Video(data.getStringExtra("videoPath"));
                VideoEditFragment fragment = VideoEditFragment.newInstance(item);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                ft.replace(R.id.root_container, fragment);
                ft.addToBackStack(null).commitAllowingStateLoss();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

  /**
   * Holder for the launcher cell at position 0. It carries no data, so binding only sets its click
   * listener.
   */
  class MocrViewHolder extends RecyclerView.ViewHolder {
    public MocrViewHolder (View item)
    {
      super(item);
    }
  }

  /**
   * Looks up the thumbnail and duration views once, so binding does not search the layout again.
   */
  class VideoViewHolder extends RecyclerView.ViewHolder {
    SimpleDraweeView thumbnail;
    TextView durationText;

    public VideoViewHolder(View item) {
      super(item);
      thumbnail = (SimpleDraweeView) item.findViewById(R.id.album);
      durationText = (TextView) item.findViewById(R.id.text);
      // Tags the item view with its holder, so the holder can be reached from the view.
      item.setTag(this);
    }
  }

  class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> // 一种基极的RecyclerView.Adapter
  {
    /**
     * The constructor overwrites this empty list with the fragment's list reference, so both share
     * one list.
     */
    private List<Video> videos = new ArrayList<>();
    private Context context;
    private AdapterView.OnItemClickListener clickListener;

    public GalleryAdapter(Context context, List<Video> videos) {
      this.context = context;
      this.videos = videos;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
      this.clickListener = listener;
    }
    // 需要重新根据viewType返回不同的imageHolder
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      RecyclerView.ViewHolder holder;
      // Both branches size the cell the same way. For example, a 1080 px screen, 3 columns and 1.5
      // dp converting to 4 px give (1080 - 4 * 4) / 3 = 354 px, with integer division dropping the
      // remainder. The height is set only when the inflated view has layout params.
      switch (viewType){
        case 0:
          View itemView = LayoutInflater //生成ItemView
              .from(context)
              .inflate(R.layout.fragment_gallery_list_item_mocr, parent, false);

          ViewGroup.LayoutParams params = itemView.getLayoutParams();  // 设定itemVeiw的layoutParams
          if (params != null)
            params.height = (screenWidth - (columnCount + 1) * DisplayUtils.dpToPx(1.5f)) / columnCount ;
          holder =  new MocrViewHolder(itemView);
        break;
        default:
          View itemView2 = LayoutInflater
              .from(context)
              .inflate(R.layout.fragment_gallery_list_item, parent, false);

          ViewGroup.LayoutParams params2 = itemView2.getLayoutParams();
          if (params2 != null)
            params2.height = (screenWidth - (columnCount + 1) * DisplayUtils.dpToPx(1.5f)) / columnCount ;
          holder =  new VideoViewHolder(itemView2);
        break;
      }
      return holder;
    }
    @Override
    public int getItemViewType(int position) {
      // Type 0 is the launcher cell and type 1 is every video cell; onCreateViewHolder switches on
      // this value.
      return (position == 0) ? 0 : 1;
    }
    // 根据holder类型绑定数据并设置点击回调
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
      if (position != 0){
      VideoViewHolder viewHolder = (VideoViewHolder) holder;
      Video video = videos.get(position - 1);
      viewHolder.thumbnail.setImageURI(String.format("file://%s", video.path));
      viewHolder.durationText.setText(TimeUtils.formatDurationShort(video.duration));
      }
      if (clickListener != null)
      {
        // Each bind sets a new listener, replacing the one from the view's earlier use. The
        // position is read with getAdapterPosition at click time, so it matches the current data.
        // getItemId is not overridden here.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {clickListener.onItemClick(null, v, holder.getAdapterPosition(), holder.getItemId());
          }
        });
      }
    }

    @Override public int getItemCount() {
      // Adds one for the launcher cell, so an empty video list still shows one cell.
      return videos.size() + 1;
    }


  }

  /**
   * Queries external video media for three columns and copies each row into a new Video.
   */
  public List<Video> loadVideos(Context context) {
    List<Video> mediaItems = new ArrayList<>();
    String[] projection = {
        MediaStore.Video.Media._ID,
        MediaStore.Video.Media.DURATION,
        MediaStore.Video.Media.DATA

    };
    // media条件判断
    String w = MediaStore.Video.Media.DURATION + " >= 3000";
    String order = MediaStore.Video.Media.DATE_MODIFIED + " desc";
    // MediaStore durations are in milliseconds, so the selection keeps videos of at least 3
    // seconds, sorted by last-modified time, newest first.
    Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, w, null, order);
    // A null cursor or an empty result, where moveToFirst returns false, yields an empty list. The
    // cursor is closed after the rows are read.
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          Video video = new Video();
          // Column indexes are looked up again for every row. getColumnIndexOrThrow throws if a
          // projected column is missing.
          video.id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
          video.duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
          video.path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
          mediaItems.add(video);
        } while (cursor.moveToNext());
      }
      cursor.close();
    }
    return mediaItems;
  }
}
