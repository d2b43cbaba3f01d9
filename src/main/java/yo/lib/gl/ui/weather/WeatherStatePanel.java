/*
 * Shows a fading status line for one moment model's weather: "Updating weather" while a load runs,
 * then an error, missing or expired weather, or the last update time, with a station details line
 * below. The panel listens to the model's change signal and the weather's new-task signal,
 * subscribes to the current task's finish signal, and on finish starts a one-shot notification
 * timer whose tick redraws. Task fields are handled on the main thread, while the running flag and
 * every update() call are queued to the panel's own thread, which update() checks. doStageAdded
 * and doStageRemoved add and remove the same listeners in pairs. A press released over the panel
 * dispatches onAction or onErrorAction.
 */
package yo.lib.gl.ui.weather;

import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.lib.Log;
import rs.lib.Platform;
import rs.lib.ServiceError;
import rs.lib.g.Signal;
import rs.lib.g.ValueEvent;
import rs.lib.gl.f.Button;
import rs.lib.gl.f.LayoutContainer;
import rs.lib.gl.f.Panel;
import rs.lib.gl.f.PressableSkin;
import rs.lib.gl.f.WeatherSkin;
import rs.lib.gl.f.a.ColumnLayout;
import rs.lib.gl.f.a.RowLayout;
import rs.lib.k.Localizer;
import rs.lib.l.Debug;
import rs.lib.l.Job;
import rs.lib.l.b.Event;
import rs.lib.l.b.EventListener;
import rs.lib.l.c.b.StageContext;
import rs.lib.l.e.Task;
import rs.lib.l.e.TaskEvent;
import rs.lib.l.e.TaskItem;
import rs.lib.l.e.TaskLink;
import rs.lib.l.g.DelayTimer;
import rs.lib.m.Restrictions;
import rs.lib.android.Icon;
import rs.lib.android.MotionEventMessage;
import rs.lib.util.ObjectUtil;

import yo.lib.gl.YoGl;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.StationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;

public class WeatherStatePanel extends Panel {
  /**
   * Timer delay after an automatic load finishes; update() shows error or update-time messages
   * only while the timer runs.
   */
  private static final long NOTIFICATION_DELAY = 1000;
  /**
   * Delay used instead when hasManualTask finds a manual request, so a user-requested result stays
   * three times as long (3000 against 1000).
   */
  private static final long MANUAL_UPDATE_NOTIFICATION_DELAY = 3000;
  private MomentModel myMomentModel;
  private LayoutContainer myHorizontalContainer;
  private Button myLabelButton;
  private Button myReloadButton;
  private Button myDetailsButton;
  private Button myChangeButton;
  /**
   * Written only from jobs queued on the panel's thread controller, so update() reads it on the
   * same thread.
   */
  private boolean myIsWeatherTaskRunning;
  private boolean myIsEditable = false;
  /**
   * Set from the finished task's tree and used only to choose the timer delay.
   */
  private boolean myWasManualUpdate = false;
  /**
   * Dispatched on a completed tap while the change button is visible; onErrorAction is dispatched
   * instead when it is hidden and an error is current.
   */
  public Signal onAction = new Signal();
  public Signal onErrorAction = new Signal();
  /**
   * When false, update() hides the reload button and skips the error and expiry messages.
   */
  public boolean showWeatherErrorFeedback = true;
  private Icon myPencilIcon;
  private Icon mySmallPencilIcon;
  /**
   * The task whose finish and progress signals this panel is subscribed to; attached and cleared
   * on the main thread.
   */
  private Task myCurrentWeatherTask;
  /**
   * The error found by the last update(), read by onTouchEnd and getCurrentError.
   */
  private ServiceError myCurrentError;
  private DelayTimer myNotificationTimer;

  private EventListener<Event> onReloadAction = new EventListener<Event>() {
    @Override
    public void onEvent(Event event) {
      // The reload is started on the main thread rather than on the thread that delivered the
      // click.
      Platform.getInstance().mainThreadController.post(() -> {
        myMomentModel.location.weather.loadWeather(true);
        return null;
      });
    }
  };

  private EventListener<Event> onMomentModelChange = event -> {
    MomentModelDelta d = (MomentModelDelta)((ValueEvent)event).value;
    // Other kinds of moment change are ignored, so only weather-related deltas cost a redraw.
    if (d.all || d.weather) update();
  };

  private EventListener<Event> onWeatherTaskLaunch = new EventListener<Event>() {
    @Override
    public void onEvent(Event event) {
      Log.debug("WeatherStatePanel.onWeatherTaskLaunch()");
      // Must arrive on the main thread, where myCurrentWeatherTask is managed.
      Platform.getInstance().mainThreadController.checkThread();
      if(myCurrentWeatherTask != null) {
        // A task still attached at this point is reported as a non-fatal exception and then
        // replaced below.
        Crashlytics.logException(new IllegalStateException("myCurrentWeatherTask is not null"));
      }
      Task task = (Task) ((TaskEvent) event).getTask();
      // An already finished task is not attached, so the running flag is never set for a task
      // whose finish would not be seen.
      if(task.isFinished()) {
        return;
      }
      myCurrentWeatherTask = task;
      task.onProgressSignal.add(onWeatherTaskProgress);
      task.onFinishSignal.add(onWeatherTaskFinish);
      // The flag and the redraw go to the panel's thread because update() checks that it runs
      // there.
      getThreadController().queue(new Job() {
        @Override
        public void run() {
          myIsWeatherTaskRunning = true;
          update();
        }
      });
    }
  };

  private EventListener<Event> onWeatherTaskFinish = new EventListener<Event>() {
    @Override
    public void onEvent(Event event) {
      Log.debug("WeatherStatePanel, onWeatherTaskFinish()");
      // Listeners are detached and the field cleared before anything else; the captured task is
      // still walked for manual requests afterwards.
      final Task task = myCurrentWeatherTask;
      myCurrentWeatherTask.onFinishSignal.remove(onWeatherTaskFinish);
      myCurrentWeatherTask.onProgressSignal.remove(onWeatherTaskProgress);
      myCurrentWeatherTask = null;
      final boolean manual = hasManualTask(task);
      getThreadController().queue(new Job() {
        @Override
        public void run() {
          myWasManualUpdate = manual;
          myIsWeatherTaskRunning = false;
          // For example a manual reload gives a 3000 delay; reset before start makes a timer still
          // running from an earlier finish begin its full delay again.
          myNotificationTimer.setDelay(myWasManualUpdate ? MANUAL_UPDATE_NOTIFICATION_DELAY : NOTIFICATION_DELAY);
          myNotificationTimer.reset();
          myNotificationTimer.start();
          update();
        }
      });
    }
  };

  /**
   * Does nothing, but is added and removed together with the finish listener.
   */
  private EventListener<Event> onWeatherTaskProgress = event -> { };
  /**
   * The timer tick makes update() re-check whether the timer-dependent messages still apply.
   */
  private EventListener<Event> tickNotification = event -> update();

  private EventListener<Event> handleMotion = event -> {
    MotionEventMessage e = (MotionEventMessage)event;
    // Every motion event reaching the panel is marked handled, whatever its phase.
    e.handled = true;
    if(e.isDown()) {
      onTouchBegan(e);
    } else if(e.isMove()) {
      onTouchMove(e);
    } else if(e.isUp()) {
      onTouchEnd(e);
    }
  };

  /**
   * Starts hidden and fully transparent; update() fades it in by setting the target alpha.
   */
  public WeatherStatePanel(MomentModel momentModel) {
    super(new LayoutContainer(createRootLayout()));
    this.myMomentModel = momentModel;
    this.name = "weatherStatePanel";
    // The timer fires one tick per start.
    this.myNotificationTimer = new DelayTimer(NOTIFICATION_DELAY, 1);
    this.setVisible(false);
    this.setAlpha(0.0F);
  }

  private static ColumnLayout createRootLayout() {
    ColumnLayout l = new ColumnLayout();
    l.setAlign(5);
    return l;
  }

  @Override
  public void doDispose() {
    // The timer is owned by the panel and released with it.
    this.myNotificationTimer.dispose();
    this.myNotificationTimer = null;
    super.doDispose();
  }

  @Override
  protected void doInit() {
    StageContext context = this.getStage().getStageContext();
    final WeatherSkin skin = (WeatherSkin)context.getSkin();
    this.myPencilIcon = YoGl.getInstance().iconFactory.create("pencil");
    this.myPencilIcon.setScaleX(1.0F);
    this.myPencilIcon.setScaleY(1.0F);
    this.mySmallPencilIcon = YoGl.getInstance().iconFactory.create("pencil");
    this.mySmallPencilIcon.setScaleX(0.8F);
    this.mySmallPencilIcon.setScaleY(0.8F);
    RowLayout layout = new RowLayout();
    layout.setVerticalAlign(2);
    this.myHorizontalContainer = new LayoutContainer(layout);
    this.myHorizontalContainer.setAutoSize(true);
    this.getContent().addChild(this.myHorizontalContainer);
    Button b = new Button();
    b.transparent = true;
    b.name = "yo-transparent-button";
    b.setPressedEffect("alpha");
    b.setHoverEffect("color");
    b.init();
    b.getLabel().setText("");
    b.setInteractive(false);
    this.myLabelButton = b;
    this.myHorizontalContainer.addChild(this.myLabelButton);
    this.myLabelButton.validate();
    b = new Button();
    b.transparent = true;
    b.setPressedEffect("alpha");
    b.setHoverEffect("color");
    this.myReloadButton = b;
    b.name = "yo-transparent-button";
    b.onClick.add(this.onReloadAction);
    float dpiScale = context.getDpiScale();
    b.setIcon(YoGl.getInstance().iconFactory.create("reload"));
    b.setPivotX(0.0F * dpiScale);
    b.setPivotY(0.0F * dpiScale);
    // Keeps the icon-only reload button easy to tap, for example 88 by 88 at a dpi scale of 2.
    b.minTouchWidth = b.minTouchHeight = 44.0F * dpiScale;
    this.myHorizontalContainer.addChild(b);
    b = new Button();
    b.transparent = true;
    b.name = "yo-transparent-button";
    b.setPressedEffect("alpha");
    b.setHoverEffect("color");
    b.init();
    b.setPadding(0.0F);
    b.setMinHeight(0.0F);
    b.getLabel().setText(Localizer.get("Change"));
    b.setIcon(this.myPencilIcon);
    b.setIconAlign(Button.ICON_LEFT);
    b.setInteractive(false);
    this.myChangeButton = b;
    this.myChangeButton.validate();
    this.getContent().addChild(this.myChangeButton);
    this.myChangeButton.setVisible(false);
    b = new Button();
    b.name = "yo-transparent-button";
    b.transparent = true;
    b.setPressedEffect("alpha");
    b.setHoverEffect("color");
    b.init();
    b.setPadding(0.0F);
    b.setMinHeight(0.0F);
    b.getLabel().setFontStyle(skin.getSmallFontStyle());
    // Long station names wrap within 300 scaled units, 600 at a dpi scale of 2.
    b.getLabel().setMaxWidth(dpiScale * 300.0F);
    b.setInteractive(false);
    b.setIconAlign(Button.ICON_NONE);
    this.myDetailsButton = b;
    this.myDetailsButton.setVisible(false);
    this.myDetailsButton.validate();
    this.getContent().addChild(this.myDetailsButton);
  }

  @Override
  protected void doStageAdded() {
    // Subscriptions are made first so a task launched after this point arrives through
    // onWeatherTaskLaunch.
    super.doStageAdded();
    this.getThreadController().checkThread();
    float scale = this.getStage().getStageContext().getDpiScale();
    ((RowLayout)this.myHorizontalContainer.getLayout()).setGap(10.0F * scale);
    this.myNotificationTimer.getOnTick().add(this.tickNotification);
    this.getOnMotion().add(this.handleMotion);
    this.myMomentModel.onChange.add(this.onMomentModelChange);
    this.myMomentModel.location.weather.onNewTask.add(this.onWeatherTaskLaunch);

    // Attach to the weather task that may already be running
    Platform.getInstance().mainThreadController.execute(new Function0<Unit>() {
      @Override
      public Unit invoke() {
        myCurrentWeatherTask = myMomentModel.location.weather.getWeatherTask();
        Log.debug("WeatherStatePanel, doStageAdded() myCurrentWeatherTask=" + (myCurrentWeatherTask));
        if(myCurrentWeatherTask != null) {
          myCurrentWeatherTask.onFinishSignal.add(onWeatherTaskFinish);
          myCurrentWeatherTask.onProgressSignal.add(onWeatherTaskProgress);
        }

        // The field is read on the main thread, but the redraw is queued back to the panel's own
        // thread, which update() requires.
        // So is the running flag, when a task was already running.
        final boolean running = myCurrentWeatherTask != null;
        getThreadController().queue(new Job() {
          @Override
          public void run() {
            if(running) {
              myIsWeatherTaskRunning = true;
            }
            update();
          }
        });
        return null;
      }
    });
    // Draws at once with the current flags; the queued job redraws again once the running flag is
    // known.
    this.update();
  }

  @Override
  protected void doStageRemoved() {
    Log.debug("WeatherStatePanel, doStageRemoved()");
    Platform.getInstance().mainThreadController.execute(new Function0<Unit>() {
      @Override
      public Unit invoke() {
        if(myCurrentWeatherTask != null) {
          myCurrentWeatherTask.onFinishSignal.remove(onWeatherTaskFinish);
          myCurrentWeatherTask.onProgressSignal.remove(onWeatherTaskProgress);
          myCurrentWeatherTask = null;
        }
        return null;
      }
    });
    this.myMomentModel.onChange.remove(this.onMomentModelChange);
    this.myMomentModel.location.weather.onNewTask.remove(this.onWeatherTaskLaunch);
    this.myNotificationTimer.getOnTick().remove(this.tickNotification);
    this.getOnMotion().remove(this.handleMotion);
    super.doStageRemoved();
  }

  // Walks the task tree and tells whether any weather load was requested manually
  private boolean hasManualTask(Task parentTask) {
    // Recurses into child tasks, replacing a TaskLink by its linked task; any other child is cast
    // to WeatherLoadTask and its request's manual flag is read. The loop does not stop early, and
    // one manual leaf anywhere makes the result true, e.g. a parent with one automatic and one
    // manual load gives true.
    boolean manual = false;
    List<TaskItem> list = parentTask.getChildren();
    int i = 0;

    for(int n = list.size(); i < n; ++i) {
      TaskItem item = list.get(i);
      if(item instanceof TaskLink) {
        item = ((TaskLink)item).getTask();
      }

      if(item instanceof Task) {
        if(!this.hasManualTask((Task)item)) {
          continue;
        }
      } else {
        if(item instanceof TaskLink) {
          item = ((TaskLink)item).getTask();
        }

        if(!((WeatherLoadTask)item).getRequest().manual) {
          continue;
        }
      }

      manual = true;
    }

    return manual;
  }

  /**
   * Must run on the panel's thread. Picks one label message by priority: loading, error while the
   * timer runs, no weather, expired weather, update time while the timer runs, then a debug press;
   * the panel then fades toward visible or hidden.
   */
  public void update() {
    this.getThreadController().checkThread();
    MomentModel model = this.myMomentModel;
    MomentWeather weather = model.weather;
    LocationInfo info = model.location.getInfo();
    StationInfo stationInfo = null;
    // Station info is used only for source "current", falling back to the server's station info
    // when the location has none.
    if(ObjectUtil.equal(weather.getSource(), "current")) {
      stationInfo = info.getStationInfo();
      if(stationInfo == null) {
        stationInfo = info.getServerInfo().getStationInfo();
      }
    }

    boolean isPws = stationInfo != null && stationInfo.isPws();
    boolean installError = false;
    if(isPws && Platform.getInstance().isNetworkAvailable()) {
      ServiceError weatherError = weather.getError();
      if(weatherError == null) {
        installError = true;
      }
    }

    // A substituted weather with no error of its own reports the error of the weather it replaced.
    ServiceError error = weather.getError();
    if(error == null && weather.originalWeather != null) {
      error = weather.originalWeather.error;
    }

    // Reload is offered only when idle, with an error, network and error feedback, and never for
    // the "internetAccessLocked" error.
    this.myReloadButton.setVisible(!this.myIsWeatherTaskRunning && error != null && Platform.getInstance().isNetworkAvailable() && this.showWeatherErrorFeedback && !ObjectUtil.equal(error.getId(), "internetAccessLocked"));
    this.myHorizontalContainer.invalidateAll();
    this.myCurrentError = error;
    String labelText = null;
    if(error != null) {
      labelText = Localizer.get(error.getMessage());
      // Falls back to a generic "Update error" when the message has no localized entry.
      if(labelText == null) {
        labelText = Localizer.get("Update error");
      }
    }

    boolean reloadButtonEnabled = false;
    boolean changeButtonEnabled = false;
    boolean visible = false;
    // The moment's live flag, passed on to formatUpdateTime.
    boolean day = model.moment.isLive();
    if(this.myIsWeatherTaskRunning) {
      labelText = Localizer.get("Updating weather");
      labelText = labelText + "...";
      this.myLabelButton.getTextField().setText(labelText);
      this.myLabelButton.setIcon(null);
      visible = true;
    } else if(error != null && this.showWeatherErrorFeedback && !ObjectUtil.equal(error.getId(), "internetAccessLocked") && this.myNotificationTimer.isRunning()) {
      this.myLabelButton.getTextField().setText(labelText);
      changeButtonEnabled = true;
      visible = true;
    } else if(!weather.have) {
      String str = Localizer.get("No weather");
      if(!Platform.getInstance().isNetworkAvailable()) {
        str = Localizer.get("No connection");
      }
      this.myLabelButton.getTextField().setText(str);
      visible = true;
    } else if((weather.isExpired() || weather.isSubstituted() && weather.originalWeather.expired) && this.showWeatherErrorFeedback && !Restrictions.isActive()) {
      labelText = Localizer.get("Weather expired");
      if(weather.isSubstituted()) {
        labelText = Localizer.get("Forecast displayed");
      }
      if(installError) {
        labelText = Localizer.get("Station is out of order");
      }
      this.myLabelButton.getTextField().setText(labelText);
      reloadButtonEnabled = true;
      visible = true;
    } else if(this.myNotificationTimer.isRunning()) {
      this.myLabelButton.getTextField().setText(WeatherUtil.formatUpdateTime(weather, day));
      visible = true;
    } else if(Debug.enabled && this.myIsPressed) {
      visible = true;
    }

    this.myLabelButton.setVisible(true);
    // The change button needs installError plus the error or expiry branch having been chosen.
    this.myChangeButton.setVisible(installError && (changeButtonEnabled || reloadButtonEnabled));
    // When the new state is hidden and the panel already is, nothing else is touched.
    if(visible || this.isVisible()) {
      if(this.myDetailsButton != null) {
        boolean wasVisible = this.myDetailsButton.isVisible();
        // Details are hidden only while a load runs with network and no error.
        boolean detailsVisible = !this.myIsWeatherTaskRunning || error != null || !Platform.getInstance().isNetworkAvailable();
        if(wasVisible != detailsVisible) {
          this.myDetailsButton.setVisible(detailsVisible);
          this.getContent().invalidate();
          this.invalidate();
        }

        if(detailsVisible) {
          String name = "";
          // Builds "id - name" and prefixes "Airport" for non-PWS stations, e.g. id "A1" and name
          // "B" give "Airport A1 - B".
          if(ObjectUtil.equal(weather.getSource(), "current") && stationInfo != null && stationInfo.getName() != null) {
            name = stationInfo.getName();
            if(name != null) {
              String id = stationInfo.getCleanId();
              if(id != null) {
                id = id + " - ";
                name = id + name;
              }

              if(!stationInfo.isPws()) {
                name = Localizer.get("Airport") + " " + name;
              }
            }
          }

          // In the expiry branch the update time is added as a second line.
          if(stationInfo != null && reloadButtonEnabled) {
            name = name + "\n" + WeatherUtil.formatUpdateTime(weather, day);
          }

          // Offline with weather present, the station line is replaced by "No connection".
          if(!Platform.getInstance().isNetworkAvailable() && weather.have) {
            name = Localizer.get("No connection");
          }

          this.myDetailsButton.getLabel().setText(name);
          // An empty text hides the details button.
          this.myDetailsButton.setVisible(!TextUtils.isEmpty(name));
          this.myDetailsButton.invalidate();
          this.invalidate();
        }
      }

      if(visible && !this.isVisible()) {
        // Fading in from hidden starts at alpha 0.
        this.setAlpha(0.0F);
      }

      this.setTargetAlpha(visible ? 1.0F : 0.0F);
      this.invalidate();
      this.myLabelButton.invalidate();
      this.myHorizontalContainer.invalidate();
      this.validate();
    }
  }

  private void onTouchBegan(MotionEventMessage e) {
    Log.debug("WeatherStatePanel.onTouchBegan(), e.consumed=" + e.consumed);
    // A touch already consumed elsewhere does not press the panel.
    if(!e.consumed) {
      this.setPressed(true);
    }
  }

  private void onTouchMove(MotionEventMessage e) {
    this.reflectPress();
  }

  private void onTouchEnd(MotionEventMessage e) {
    Log.debug("WeatherStatePanel.onTouchEnd()");
    // An action fires only when the press began here, the release is still over the panel and was
    // not consumed; a visible change button takes precedence over a current error.
    if(this.myIsPressed && this.isHit() && !e.consumed) {
      if(this.myChangeButton.isVisible()) {
        this.onAction.dispatch(null);
      } else if(this.myCurrentError != null) {
        this.onErrorAction.dispatch(null);
      }
    }

    this.setPressed(false);
  }

  @Override
  public void setPressed(boolean pressed) {
    // Repeated values are ignored, so reflectPress and update() run only on a change.
    if(this.myIsPressed == pressed) {
      return;
    }

    this.myIsPressed = pressed;
    this.reflectPress();
  }

  public void cancelPress() {
    this.setPressed(false);
  }

  private void reflectPress() {
    // The pressed look holds only while the pointer still hits the panel; update() then lets the
    // debug branch react to the press.
    boolean pressed = this.myIsPressed && this.isHit();
    if(this.mySkin instanceof PressableSkin) {
      ((PressableSkin)this.mySkin).setPressed(pressed);
    }

    this.update();
  }

  public void setEditable(boolean value) {
    if(this.myIsEditable == value) {
      return;
    }

    this.myIsEditable = value;
    // Editability toggles the panel's interactivity and shows the small pencil on the details
    // button.
    this.setInteractive(value);
    Button b = this.myDetailsButton;
    if(b != null) {
      b.setIcon(value?this.mySmallPencilIcon:null);
    }
  }

  /**
   * The error found by the last update(), or null when none.
   */
  public ServiceError getCurrentError() {
    return this.myCurrentError;
  }

}
