/*
 * Lists voicemail greetings as expandable rows. A group row shows the file name and a mark on the
 * default greeting, and its child row holds an audio player plus actions to make the greeting
 * default or delete it. One static MediaPlayer and static time and seek views are shared. Each
 * child bind rewires them to the newly bound row, resets all playback flags and prepares that
 * greeting's remote audio asynchronously. While playing, a background thread polls the player and
 * posts positions to a Handler that updates the time text and seek bar. Set-active and delete both
 * ask for confirmation, send a request through AuthManager and then tell the fragment to refresh.
 */
package app.contacts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.redcloud.mobile.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.answering.GreetingsFragment;
import app.api.ApiManager;
import app.calls.Greeting;
import app.calls.UserSession;
import logging.Logger;
import app.auth.AuthManager;
import widget.AnimatedListView;

public class GreetingAdapter extends AnimatedListView.AnimatedAdapter
{
    /**
     * Static, so every adapter instance and stopPlayback share it; each new adapter replaces it
     * with a fresh player.
     */
    private static MediaPlayer player;
    /**
     * Playback state. playRequested means the user asked to play, prepared means the source is
     * ready, and paused and completed track a pause and the end of the track. The play button and
     * seek bar branch on these together.
     */
    boolean playRequested = false;
    boolean threadRunning = false;
    boolean prepared = false;
    boolean paused = false;
    public boolean completed = false;

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Static so the static handler can reach them; they point at the views of the child row bound
     * last.
     */
    private static TextView currentTimeView;
    private TextView totalTimeView;
    private ProgressBar loadingBar;
    private RelativeLayout playLayout;

    private final GreetingsFragment callback;
    private ImageView playButton;
    private final ArrayList<Greeting> greetings;
    /**
     * Progress counted in hundredths of the track: each handler message advances it by one, and
     * the seek bar is set to elapsed percent of duration.
     */
    static int elapsed = 0;
    /**
     * Before preparation this holds the greeting's stored duration, which the total-time label
     * formats as seconds. onPrepared replaces it with the player's length in milliseconds, which
     * is also the seek bar's maximum.
     */
    static int duration;
    private static SeekBar seekBar;
    public Thread progressThread;

    /**
     * msg.what carries the player position in milliseconds; 65000 is shown as "1:05". The seek bar
     * then moves one hundredth further: elapsed going from 20 to 21 on a 20000 ms track sets
     * progress 4200.
     */
    static Handler progressHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {

            // Seconds below ten get a leading zero.
            int secondsValue = msg.what / 1000 % 60;
            String sValue = secondsValue >= 10 ? Integer.toString(msg.what / 1000 % 60) : "0" + Integer.toString(msg.what / 1000 % 60);
            currentTimeView.setText((msg.what / 60000) + ":" + sValue);
            seekBar.setProgress(++elapsed * duration / 100);
        }
    };

    private static class GroupHolder
    {
        TextView titleView;
        ImageView selectedIcon;
    }

    private static class ChildHolder
    {
        TextView selectText;
        TextView deleteText;
    }

    public GreetingAdapter(Context context, GreetingsFragment callback, ArrayList<Greeting> greetings)
    {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.callback = callback;
        this.greetings = greetings;
        this.context = context;

        player = new MediaPlayer();
    }

    private void showSetActiveDialog(final int index)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.set_active_greeting);
        builder.setMessage(R.string.set_active_greeting_confirmation);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Only the positive button acts; "no" closes the dialog without change.
                setActiveGreeting(index);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                //click no
            }
        });

        builder.create().show();

    }

    /**
     * Sends the update and, without waiting for its result, marks every greeting in
     * Greeting.greetings as default or not. The success and error handlers only log, so the local
     * flags stay as set here.
     */
    private void setActiveGreeting(final int index)
    {
        final Greeting greeting = this.greetings.get(index);
        HashMap postData = new HashMap();
        postData.put("object", "subscriber");
        postData.put("action", "update");
        postData.put("vmail_greeting", String.valueOf(greeting.getIndex()));
        // The subscriber is identified as userId@domain.
        postData.put("uid", UserSession.getUserId() + "@" + UserSession.getDomain());

        AuthManager.sendRequest(callback.getContext(), UserSession.instance.getApiBaseUrl(), postData,
                new AuthManager.SuccessHandler()
                {
                    @Override
                    public void handleSuccess(String response, int id, Object extra)
                    {
                        Logger.info("GreetingAdapter", "Greeting updated successfully");
                    }

                }, new AuthManager.ErrorHandler()
                {
                    @Override
                    public void handleError(com.android.volley.VolleyError error, int id, Object extra)
                    {
                        Logger.debug("GreetingAdapter", "Greeting updated failed");
                    }

                }, new AuthManager.ResponseInterceptor()
                {
                    @Override
                    public void intercept(com.android.volley.NetworkResponse networkResponse, int id, Object extra)
                    {
                    }
                }
        );

        // Matches by the greeting's own index, not its list position, and also records the chosen
        // index in ApiManager.defaultGreetingIndex.
        for (int i = 0; i < Greeting.greetings.size(); i++)
        {
            Greeting g = Greeting.greetings.get(i);

            if (g.getIndex() == greeting.getIndex())
            {
                g.setDefault(true);
                ApiManager.defaultGreetingIndex = greeting.getIndex();
            }
            else
            {
                g.setDefault(false);
            }
        }

        // Lets the fragment redraw so the default mark moves.
        callback.onDataUpdated();
    }


    /**
     * reset() must come first so that the shared player can take a new data source. If
     * setDataSource fails, the player is left unprepared and prepareAsync is not called.
     */
    private void prepareAudio(Greeting greeting)
    {
        player.reset();


        try
        {
            player.setDataSource(greeting.getRemotePath());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }

        player.prepareAsync();

        // Once ready, the loading bar gives way to the controls and the seek bar range becomes the
        // length in milliseconds. If play was pressed while loading, playback starts at once.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer)
            {
                loadingBar.setVisibility(View.GONE);
                playLayout.setVisibility(View.VISIBLE);

                duration = player.getDuration();

                seekBar.setMax(duration);

                prepared = true;

                if (playRequested)
                {
                    playButton.setImageResource(R.drawable.paused);
                    player.start();
                    startProgressThread();
                }
            }
        });


        // At the end of the track the play icon returns, completed is set so the next press
        // rewinds, and the progress thread is stopped.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                playButton.setImageResource(R.drawable.play);

                completed = true;


                if (progressThread != null)
                {
                    progressThread.interrupt();
                    progressThread = null;
                }

            }
        });
    }

    /**
     * Resets the button and bar, then installs the toggle. A press while playing pauses. Any other
     * press starts or resumes playback if prepared, or only records the request so that onPrepared
     * starts it.
     */
    private void setupPlayButton()
    {
        playButton.setImageResource(R.drawable.play);
        seekBar.setProgress(0);

        playButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {

                // Playing state: requested, prepared, not paused and not completed.
                if (!paused && playRequested && prepared && !completed)
                {
                    playButton.setImageResource(R.drawable.play);

                    paused = true;
                    player.pause();

                }
                else
                {

                    // In this branch the first half can only be true together with completed, so
                    // the rewind to 0 happens just after the track ended; resuming from pause
                    // keeps the position.
                    if ((playRequested && prepared && !paused) || completed)
                    {
                        player.seekTo(0);
                        seekBar.setProgress(0);
                        elapsed = 0;
                    }

                    if (prepared)
                    {
                        playButton.setImageResource(R.drawable.paused);
                        player.start();

                        startProgressThread();

                    }


                    // Set even when not yet prepared, so onPrepared knows to start playing.
                    paused = false;
                    completed = false;
                    playRequested = true;
                }


            }

        });
    }


    /**
     * At most one polling thread exists; a call while progressThread is set does nothing.
     */
    private void startProgressThread()
    {
        if (progressThread == null)
        {
            progressThread = new Thread(new Runnable()
            {
                private void sendProgress(float progress)
                {
                    Message message = Message.obtain();
                    message.what = (int) progress;
                    progressHandler.sendMessage(message);
                }

                @Override
                public void run()
                {
                    threadRunning = true;

                    // Polls until a catch below clears threadRunning or onCompletion sets
                    // completed.
                    while (threadRunning && !completed)
                    {
                        float progress = 0;
                        try
                        {
                            // While paused or stopped, progress stays 0, so the check below only
                            // sends when elapsed is still 0.
                            if (player != null && player.isPlaying())
                            {
                                progress = player.getCurrentPosition();
                            }
                            else if (player == null)
                            {
                                progressThread.interrupt();
                            }
                            // Sends only when the real position has reached the bar's current
                            // hundredth. Example: on a 20000 ms track, position 4100 gives 20.5,
                            // so with elapsed at 20 a message is sent.
                            if (duration != 0 && (100 * progress / duration >= elapsed))
                            {
                                sendProgress(progress);
                            }

                            // Sleeps one hundredth of the track per loop, e.g. 200 ms for a 20000
                            // ms track, or 100 ms if the length is 0.
                            if (duration != 0)
                            {
                                Thread.sleep(duration / 100);
                            }
                            else
                            {
                                Thread.sleep(100);
                            }
                        }
                        catch (InterruptedException e)
                        {
                            // An interrupt, usually while sleeping, clears threadRunning and ends
                            // the loop; the two catches below end it the same way.
                            threadRunning = false;

                            if (progressThread != null)
                            {
                                progressThread.interrupt();
                            }

                            Logger.debug("GreetingAdapter", " Interrupted Exception: " + e.getMessage());
                            e.printStackTrace();
                        }
                        catch (IllegalStateException e)
                        {
                            threadRunning = false;

                            if (progressThread != null)
                            {
                                progressThread.interrupt();
                            }

                            Logger.debug("GreetingAdapter", " Illegal State Exception: " + e.getMessage());
                            e.printStackTrace();
                        }
                        catch (NullPointerException e)
                        {
                            threadRunning = false;

                            if (progressThread != null)
                            {
                                progressThread.interrupt();
                            }

                            Logger.debug("GreetingAdapter", " Null Pointer Exception: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }

                }
            });

            progressThread.start();

        }
    }

    /**
     * Static, so callers can stop the shared player without an adapter; exceptions such as stop in
     * an invalid player state are printed and swallowed.
     */
    public static void stopPlayback()
    {
        try
        {
            if (player != null)
            {
                player.stop();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Stops the sound and the progress thread before sending the delete request for this
     * greeting's index.
     */
    private void deleteGreeting(int index)
    {
        final Greeting greeting = greetings.get(index);
        callback.showLoading();

        if (player.isPlaying())
        {
            player.stop();
        }

        if (progressThread != null)
        {
            progressThread.interrupt();
            progressThread = null;
        }

        callback.showLoading();
        // Identifies the audio by owner, owner domain, type and the greeting's own index.
        HashMap<String, String> params = new HashMap<>();
        params.put("object", "audio");
        params.put("action", "delete");
        params.put("owner_domain", UserSession.getDomain());
        params.put("index", String.valueOf(greeting.getIndex()));
        params.put("owner", UserSession.getUserId());
        params.put("type", "greeting");

        AuthManager.sendRequest(this.callback.getContext(), UserSession.instance.getApiBaseUrl(), params,
                new AuthManager.SuccessHandler()
                {
                    @Override
                    public void handleSuccess(String response, int id, Object extra)
                    {
                        Logger.info("GreetingAdapter", "Greeting deleted successfully");
                        // The fragment reloads after either outcome, so the list is fetched from
                        // the server again.
                        callback.reloadGreetings();
                    }

                }, new AuthManager.ErrorHandler()
                {
                    @Override
                    public void handleError(com.android.volley.VolleyError error, int id, Object extra)
                    {
                        Logger.info("GreetingAdapter", "Greeting deletion failed");
                        callback.reloadGreetings();
                    }

                }, new AuthManager.ResponseInterceptor()
                {
                    @Override
                    public void intercept(com.android.volley.NetworkResponse networkResponse, int id, Object extra)
                    {

                    }
                }
        );
    }

    private void showDeleteDialog(final int index)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.delete_greeting);
        builder.setMessage(R.string.delete_greeting_confirmation);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {

            public void onClick(DialogInterface dialog, int which)
            {
                deleteGreeting(index);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // click no
            }
        });
        builder.create().show();

    }

    /**
     * Builds the player row for a group. Only the select and delete views are cached in the
     * holder. The player views are looked up on every call and stored in adapter fields, so the
     * player drives the row bound last.
     */
    @Override
    public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        GreetingAdapter.ChildHolder holder;
        if (convertView == null)
        {
            convertView = this.inflater.inflate(R.layout.item_greeting_sub, parent, false);
            holder = new GreetingAdapter.ChildHolder();

            holder.selectText = convertView.findViewById(R.id.item_greeting_sub_select_text);
            holder.deleteText = convertView.findViewById(R.id.item_greeting_sub_delete_text);
            convertView.setTag(holder);
        }
        else
        {
            holder = (GreetingAdapter.ChildHolder) convertView.getTag();
        }


        // The group position picks the greeting; childPosition is not used.
        final Greeting greeting = this.greetings.get(groupPosition);

        duration = Integer.parseInt(greeting.getDuration());

        // The tags keep the group position, so the click listeners below read it when tapped.
        holder.selectText.setTag(Integer.valueOf(groupPosition));
        holder.deleteText.setTag(Integer.valueOf(groupPosition));

        currentTimeView = convertView.findViewById(R.id.greeting_current_time);
        totalTimeView = convertView.findViewById(R.id.greeting_total_time);
        loadingBar = convertView.findViewById(R.id.seekbarProgressBar);
        playLayout = convertView.findViewById(R.id.item_greeting_sub_play_layout);
        seekBar = convertView.findViewById(R.id.greeting_seek_bar);
        playButton = convertView.findViewById(R.id.greeting_play);

        // Binding a row discards any earlier playback: flags are cleared, the polling thread
        // stops, elapsed goes back to 0, and the loading bar shows until onPrepared.
        playRequested = false;
        threadRunning = false;
        if (progressThread != null)
        {
            progressThread.interrupt();
            progressThread = null;
        }
        prepared = false;
        paused = false;
        completed = false;
        elapsed = 0;

        loadingBar.setVisibility(View.VISIBLE);
        playLayout.setVisibility(View.INVISIBLE);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {

                // User drags only act once the source is prepared.
                if (fromUser && prepared)
                {

                    // A drag before any play press starts and pauses the player, sets
                    // playRequested and shows the pause icon.
                    if (!playRequested)
                    {
                        player.start();
                        player.pause();
                        playRequested = true;
                        playButton.setImageResource(R.drawable.paused);
                    }

                    // The progress is in milliseconds because the bar's max is the track length.
                    player.seekTo(seekBar.getProgress());

                    if (duration != 0)
                    {
                        // Converts the drag into hundredths, e.g. 5000 of 20000 ms gives 25, so
                        // polling continues from there.
                        elapsed = 100 * progress / duration;
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                // Holds playback still while the thumb moves.
                if (playRequested)
                {
                    player.pause();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Resumes only if playback was running; in every other case the bar returns to 0.
                if (playRequested && prepared && !paused)
                {
                    player.start();
                }
                else if (!playRequested || !prepared || !paused)
                {
                    seekBar.setProgress(0);
                }
            }
        });


        // The stored duration is read as seconds here: 75 gives "1:15" and 5 gives "0:05".
        int playTime = Integer.parseInt(greeting.getDuration());
        int seconds = playTime % 60;
        String formattedSeconds = "";

        if (seconds < 10)
        {
            formattedSeconds = formattedSeconds + "0" + seconds;
        }
        else
        {
            formattedSeconds += Integer.toString(seconds);
        }

        currentTimeView.setText("0:00");
        totalTimeView.setText((playTime / 60) + ":" + formattedSeconds);


        // The button is reset before preparing, so it shows the play icon while loading.
        setupPlayButton();
        prepareAudio(greeting);

        holder.selectText.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Reads the group position stored in the view's tag.
                showSetActiveDialog((Integer) v.getTag());
            }
        });

        holder.deleteText.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                showDeleteDialog((Integer) v.getTag());
            }
        });

        return convertView;
    }

    /**
     * Every child uses the same view type.
     */
    @Override
    public int getChildType(int groupPosition)
    {
        return 1;
    }

    public int getGroupCount()
    {
        return this.greetings.size();
    }

    public Greeting getGroup(int groupPosition)
    {
        return null;
    }

    public long getGroupId(int groupPosition)
    {
        return 0L;
    }

    /**
     * Group row shows the file name and a mark visible only for the default greeting; INVISIBLE
     * keeps the mark's space in the layout.
     */
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        GroupHolder groupHolder;
        if (convertView == null)
        {
            convertView = this.inflater.inflate(R.layout.item_greeting, parent, false);
            groupHolder = new GroupHolder();
            groupHolder.titleView = convertView.findViewById(R.id.greeting_title);
            groupHolder.selectedIcon = convertView.findViewById(R.id.greeting_selected);
            convertView.setTag(groupHolder);
        }
        else
        {
            groupHolder = (GroupHolder) convertView.getTag();
        }
        Greeting greeting = this.greetings.get(groupPosition);

        groupHolder.titleView.setText(greeting.getFileName());

        if (greeting.isDefaultGreeting())
        {
            groupHolder.selectedIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            groupHolder.selectedIcon.setVisibility(View.INVISIBLE);
        }

        groupHolder.selectedIcon.setTag(Integer.valueOf(groupPosition));
        return convertView;
    }

    public boolean hasStableIds()
    {
        return true;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }


    @Override
    public Greeting getChild(int groupPosition, int childPosition)
    {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return 0;
    }

    /**
     * Returns the list the adapter was given, not a copy.
     */
    public List<Greeting> getGreetings()
    {
        return this.greetings;
    }
}
