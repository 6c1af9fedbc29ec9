/*
 * Shows a scrolling list of documents from DocumentFactory, with pull-to-refresh and load-more.
 * Each fetch runs on a new background thread and posts its result to mHandler, which changes
 * listData and the adapter on the main thread. The first load replaces listData and builds a new
 * adapter, a refresh clears and refills the same list, and load-more appends to it. Clicking or
 * long-clicking an item opens DocumentDetailActivity with that document's fields as extras.
 */
package com.telsabex.videoclip.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.mingle.widget.LoadingView;
import com.moutian.adapter.MyAdapter;
import com.moutian.model.Document;
import com.moutian.model.DocumentFactory;
import com.telsabex.videoclip.R;
import com.telsabex.videoclip.utils.L;

import java.util.ArrayList;

public class MainYinQuanActivity extends AppCompatActivity implements MyAdapter.MyItemClickListener, MyAdapter.MyItemLongClickListener {

    private Button returnBackButton;
    private XRecyclerView mRecyclerView;
    private ArrayList<Document> listData = new ArrayList<>();
    private MyAdapter mAdapter;
    private int times = 0;
    private LoadingView loadingView;
    private final static int FIRST_GET_DOCUMENT_BEGIN = 0;
    private final static int FIRST_GET_DOCUMENT_END = 1;
    private static final int LOAD_MORE = 2;
    private static final int FRESH_END = 3;
    private static final int LIST_ROWS = 5;
    /**
     * Built with no Looper argument while the activity is constructed on the main thread, so
     * handleMessage runs there; every change to the list and views passes through it.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            // Shows the spinner and attaches an adapter over whatever listData holds at that
            // moment, without ending a refresh.
            if(msg.what == FIRST_GET_DOCUMENT_BEGIN){
                loadingView.setVisibility(View.VISIBLE);
                updateRecyclerView(false);
            }
            else if(msg.what == FIRST_GET_DOCUMENT_END){
                // By this point loadFirstDocuments has replaced listData with a new list, so a new
                // adapter is built over it and the refresh state is closed.
                loadingView.setVisibility(View.GONE);
                updateRecyclerView(true);

            }else if(msg.what == LOAD_MORE){
                listData.addAll((ArrayList<Document>) msg.obj);
                mRecyclerView.loadMoreComplete();
                mAdapter.notifyDataSetChanged();
                // Every appended page ends with no-more set; onRefresh and FRESH_END clear it
                // again.
                mRecyclerView.setIsnomore(true);

            }else if(msg.what == FRESH_END){
                listData.clear();
                listData.addAll((ArrayList<Document>) msg.obj);
                mRecyclerView.refreshComplete();
                mAdapter.notifyDataSetChanged();
                mRecyclerView.setIsnomore(false);
            }
        }
    };

    /**
     * Creates a new MyAdapter over the current listData reference and registers this activity for
     * clicks again. This is needed after listData is reassigned, because an older adapter still
     * holds the previous list.
     */
    private void updateRecyclerView(boolean completeRefresh) {
        int listDataSize = this.listData.size();
        L.l("=================listDataSize:"+listDataSize);
        mAdapter = new MyAdapter(this.listData);
        mAdapter.setOnItemClickListener(this);
        mAdapter.setOnItemLongClickListener(this);
        mRecyclerView.setAdapter(mAdapter);
        if(completeRefresh){
            mRecyclerView.refreshComplete();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置透明状态栏
        setTranslucentStatus();
        setContentView(R.layout.activity_doushang_xuetang);
        returnBackButton = (Button) findViewById(R.id.return_yinquan);
        this.mRecyclerView = (XRecyclerView) findViewById(R.id.document_list);
        loadingView = (LoadingView) findViewById(R.id.loadView);
        returnBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(OrientationHelper.VERTICAL);
        this.mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setRefreshProgressStyle(22);
        mRecyclerView.setLoadingMoreProgressStyle(7);
        // Inflating with the content view as parent but attachToRoot false gives the header layout
        // params from that parent without adding it there.
        View viewContent = LayoutInflater.from(this).inflate(R.layout.recycleview_header,
                (ViewGroup) this.findViewById(android.R.id.content), false);
        mRecyclerView.addHeaderView(viewContent);
        mRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // Resetting times restarts the count used in onLoadMore, so the next two
                // load-mores again run without the timed no-more.
                times = 0;
                mRecyclerView.setIsnomore(false);
                loadFreshDocuments();
            }

            @Override
            public void onLoadMore() {
                // times counts load-more calls since the last refresh. The first two calls only
                // load while documents remain, else end in no-more. From the third call on,
                // no-more is also forced after 1000 ms.
                if(times<2){
                    if(DocumentFactory.leftDocumentsTag()>0){
                        loadMoreDocuments();
                    }else{
                        mRecyclerView.setIsnomore(true);
                    }
                }else{
                    if(DocumentFactory.leftDocumentsTag()>0){
                        loadMoreDocuments();
                    }
                    new Handler().postDelayed(new Runnable(){
                        @Override
                        public void run() {
                            mRecyclerView.setIsnomore(true);
                            mAdapter.notifyDataSetChanged();
                        }
                    }, 1000);
                }
                // Counts every load-more call, including calls that found nothing left to load.
                times+=1;
            }
        });
        loadFirstDocuments();
    }

    @Override
    public void onItemClick(View view, int item) {
        startDocumentDetailActivity(item);
    }

    /*
    *跳转到文章详情页
    * @ item :　点击的item项
    * */
    private void startDocumentDetailActivity(int item) {
        // Item positions are 2 ahead of listData indices: item 2 opens listData.get(0) and item 5
        // opens get(3). For positions outside 2 to size+1, the detail activity still starts, only
        // without extras.
        int id = item -2;
        Intent intent = new Intent(this,DocumentDetailActivity.class);
        if(id>-1&&id<listData.size()){
            String document_id = listData.get(id).getId();
            String document_title = listData.get(id).getTitle();
            String document_author = listData.get(id).getAuthor();
            String document_time = listData.get(id).getCreate_time();
            String document_click = listData.get(id).getClick();
            intent.putExtra("ID",document_id);
            intent.putExtra("DOCUMENT_TITLE",document_title);
            intent.putExtra("DOCUMENT_AUTHOR",document_author);
            intent.putExtra("DOCUMENT_TIME",document_time);
            intent.putExtra("DOCUMENT_CLICK",document_click);
        }
        startActivity(intent);
    }

    @Override
    public void onItemLongClick(View view, int position) {
        // A long click behaves exactly like a click.
        startDocumentDetailActivity(position);
    }

    /*
    * 加载更多文章
    * */
    private void loadMoreDocuments() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                    // The next page is fetched here; listData grows on the main thread when
                    // LOAD_MORE is handled, together with the adapter's notice.
                    mHandler.sendMessage(mHandler.obtainMessage(LOAD_MORE,
                            DocumentFactory.getNextDocument(MainYinQuanActivity.this)));
            }
        }).start();
    }

    /*
       * 刷新文章列表
       * */
    private void loadFreshDocuments() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // FRESH_END clears and refills the same list object on the main thread, so it
                // only needs notifyDataSetChanged, not a new adapter.
                mHandler.sendMessage(mHandler.obtainMessage(FRESH_END,
                        DocumentFactory.getFirstDocuments(MainYinQuanActivity.this,"1","5",true,false)));
            }
        }).start();
    }

    /*
    * 首次加载文章列表
    * */
    private void loadFirstDocuments() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // BEGIN is posted before the fetch so the spinner shows while it runs.
                sendHandlerMessage(FIRST_GET_DOCUMENT_BEGIN);
                // listData is reassigned rather than filled, which is why the END message rebuilds
                // the adapter instead of only notifying it.
                listData = DocumentFactory.getFirstDocuments(MainYinQuanActivity.this,"1","5",false,false);
                sendHandlerMessage(FIRST_GET_DOCUMENT_END);
            }
        }).start();
    }

    /**
     * Builds a message carrying only what, for the first-load BEGIN and END signals, which have no
     * payload.
     */
    private void sendHandlerMessage(int what) {
        Message message = new Message();
        message.what = what;
        mHandler.sendMessage(message);
    }

    /*
   * 设置状态栏透明且字体为黑色
   * */
    private void setTranslucentStatus() {
        Window window = getWindow();
        // Called before setContentView in onCreate. The light-status-bar flag only takes effect on
        // Android 6.0 (API 23) and later.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
}
}
