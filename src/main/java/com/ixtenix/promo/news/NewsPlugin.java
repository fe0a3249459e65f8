/*
 * Connects the promotional news components to the host activity and to a controller that is told
 * when news are ready, pending, closed or need a new button. initNews builds auto and manual news
 * managers, parsers, interactions, event reporters and image pools, wires them together, then
 * initializes them. Grid ready, first scene init and new session calls that arrive before initNews
 * are stored in pending flags and replayed once news are enabled. Opening news goes through a soft
 * view helper whose showInternal calls openNews to overlay a pager on the activity window;
 * onNewsClosed removes it and notifies the controller. EventBus events drive readiness callbacks
 * and the manual news button through onButtonUpdate.
 */
package com.ixtenix.promo.news;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.UnscaledBitmapLoader;
import com.ixtenix.promo.news.auto.AutoNewsCreativeDataParser;
import com.ixtenix.promo.news.auto.AutoNewsDataParser;
import com.ixtenix.promo.news.auto.AutoNewsEventReporter;
import com.ixtenix.promo.news.auto.AutoNewsInteraction;
import com.ixtenix.promo.news.auto.AutoNewsManager;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageCachePool;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandlerPool;
import com.ixtenix.promo.news.manual.ManualNewsButtonHandler;
import com.ixtenix.promo.news.manual.ManualNewsCreativeDataParser;
import com.ixtenix.promo.news.manual.ManualNewsData;
import com.ixtenix.promo.news.manual.ManualNewsDataParser;
import com.ixtenix.promo.news.manual.ManualNewsEventReporter;
import com.ixtenix.promo.news.manual.ManualNewsInteraction;
import com.ixtenix.promo.news.manual.ManualNewsManager;
import com.ixtenix.promo.news.manual.ManualNewsPlacementPolicy;
import com.ixtenix.promo.news.ui.NewsPagerController;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

public class NewsPlugin implements EventListener, OnNewsController
{
    public static final String PROMO_LIB_VERSION = "1.9.8";
    private static final String TAG = "NewsPlugin";
    /**
     * Used to inflate the pager, as the window that receives it, and as the context handed to
     * reporters, managers and soft view helpers.
     */
    protected Activity main;
    /**
     * Becomes true only inside initNews, after all objects exist. It gates grid, scene, session
     * and back-press handling; those calls are queued or ignored before then.
     */
    protected boolean newsEnabled;
    /**
     * Set when onGridReady arrives before initNews. It is cleared inside onGridReady once
     * delivered.
     */
    protected boolean pendingGridReady;
    protected boolean firstSceneInitPending;
    protected boolean newSessionPending;
    /**
     * May be null, so every callback to it below is guarded by a null check.
     */
    protected OnNewsPluginController controller;
    protected BigQueryTracker bqTracker;

    /**
     * Non-null only while a pager is open: set by openNews, cleared in onNewsClosed. App pause and
     * resume are forwarded to it only in that window.
     */
    protected NewsPagerController newsPager;

    protected NewsHelper newsHelper;
    protected NewsGridDataProxy newsGridDataProxy;

    // News pager
    protected View newsPagerLayout;

    /**
     * Created in initObjects, so both helpers are null until initNews runs. onNewsClosed
     * dereferences them without a check.
     */
    protected ManualNewsSoftViewHelper manualNewsSoftViewHelper;
    protected AutoNewsSoftViewHelper autoNewsSoftViewHelper;

    // Button handling
    protected ManualNewsButtonHandler currentButtonHandler;

    // Plugin objects
    protected GridDataEventReporter gridDataEventReporter;
    /**
     * All plugin objects are created in createObjects, linked in applyProperties and started in
     * initObjects, in that order.
     */
    protected AutoNewsManager autoNewsManager;
    protected AutoNewsDataParser autoNewsDataParser;
    protected AutoNewsCreativeDataParser autoNewsCreativeDataParser;
    protected AutoNewsInteraction autoNewsInteraction;
    protected AutoNewsEventReporter autoNewsEventReporter;
    protected ManualNewsManager manualNewsManager;
    protected ManualNewsDataParser manualNewsDataParser;
    protected ManualNewsCreativeDataParser manualNewsCreativeDataParser;
    protected ManualNewsInteraction manualNewsInteraction;
    protected ManualNewsEventReporter manualNewsEventReporter;
    protected PromoCreativeImageHandlerPool promoCreativeImageHandlerPool;
    protected PromoCreativeImageCachePool promoCreativeImageCachePool;


    /**
     * Listeners are registered before initNews, so events can arrive while managers are still
     * null. Each handler in onEvent tolerates that, and onButtonUpdate returns early in that
     * state.
     */
    public NewsPlugin(Activity activity)
    {
        main = activity;
        newsEnabled = false;

        pendingGridReady = false;
        newsHelper = new NewsHelper(main);

        // The -10 event is routed to onBackPressed in onEvent. The -1 and -2 events are only
        // logged.
        EventBus.getInstance().addListener(-10, this);
        EventBus.getInstance().addListener(-1, this);
        EventBus.getInstance().addListener(-2, this);
        EventBus.getInstance().addListener(NewsManager.EVENT_MANUAL_NEWS_BUTTON_READY, this);
        EventBus.getInstance().addListener(NewsManager.EVENT_NEWS_READY, this);
        EventBus.getInstance().addListener(NewsManager.EVENT_NEWS_PENDING, this);
    }

    /**
     * Returns true only when the pager layout was inflated and attached. A manager that is null or
     * not ready, or any exception while building the pager, yields false. Both soft view helpers
     * then report the news as closed to the controller.
     */
    protected boolean openNews(NewsManager newsManager, NewsInteraction newsInteraction)
    {
        boolean result = false;

        if (newsManager != null && newsManager.isNewsReady()) {
            try {
                Logger.debug(TAG, "Start to open news");
                // Inflated without a parent, so the layout params at the next step decide its
                // size. addContentView stacks it full-screen over the existing content.
                newsPagerLayout = main.getLayoutInflater().inflate(R.layout.news_view_pager, null);
                newsPager = new NewsPagerController(main, this, newsPagerLayout, newsInteraction);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                main.getWindow().addContentView(newsPagerLayout, params);
                result = true;
                Logger.debug(TAG, "Done open news");
            } catch (Exception e) {
                Logger.debug(TAG, "Failed to open news", e);
            }
        }
        else {
            Logger.debug(TAG, "Failed to open news, not ready");
        }

        return result;
    }

    @Override
    public void onEvent(int eventId, Object data)
    {
        switch (eventId) {
            case -10:
                Logger.debug(TAG, "MAIN_ACTIVITY_ON_BACK_PRESSED called");
                onBackPressed();
                break;

            case -2:
                Logger.debug(TAG, "MAIN_ACTIVITY_ON_PAUSE called");
                break;

            case -1:
                Logger.debug(TAG, "MAIN_ACTIVITY_ON_RESUME called");
                break;

            case NewsManager.EVENT_MANUAL_NEWS_BUTTON_READY:
                Logger.debug(TAG, "MANUAL_NEWS_BUTTON_READY called");
                // data passes straight through; a null payload clears the button, as described in
                // onButtonUpdate.
                onButtonUpdate(data, false);
                break;
            // Reports auto readiness as a boolean and manual readiness as the placements string
            // from the manager. Either report is skipped while its manager is still null before
            // initNews.
            case NewsManager.EVENT_NEWS_READY:
                Logger.debug(TAG, "NEWS_READY called");
                if (autoNewsManager != null) {
                    boolean autoNewsReady = autoNewsManager.isNewsReady();
                    if (controller != null) {
                        controller.onAutoNewsReady(autoNewsReady);
                    }
                }
                if (manualNewsManager != null) {
                    String placements = manualNewsManager.getPlacementsReadyStateString();
                    if (controller != null) {
                        controller.onManualNewsReady(placements);
                    }
                }
                break;

            case NewsManager.EVENT_NEWS_PENDING:
                Logger.debug(TAG, "NEWS_PENDING called");
                // The payload is unboxed as a Boolean; a null payload produces no callback.
                if (data != null) {
                    boolean pending = (Boolean) data;

                    if (controller != null) {
                        controller.onAutoNewsPending(pending);
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onNewsClosed(boolean manual) {
        Logger.debug(TAG, "onNewsClosed, manual: " + manual);

        boolean nonClassicNews = false;

        if (manual) {
            // Read before hide(), because the manual helper's hideImpl resets the interaction's
            // non-classic flag to false.
            nonClassicNews = manualNewsInteraction.isNonClassicEnabled();

            manualNewsSoftViewHelper.hide();
            onButtonUpdate(null, true);
        } else {
            autoNewsSoftViewHelper.hide();
        }

        // The layout is detached only if still attached. Clearing both fields stops pause and
        // resume forwarding to a closed pager.
        if (newsPagerLayout != null && newsPagerLayout.getParent() != null) {
            ((ViewGroup) newsPagerLayout.getParent()).removeView(newsPagerLayout);
        }
        newsPager = null;
        newsPagerLayout = null;

        // Non-classic news report the close to the controller with a delay
        if (nonClassicNews) {
            // A non-classic manual close reaches the controller 250 ms later, through a Handler on
            // the calling thread's Looper. Every other close is reported at once.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (controller != null) {
                        controller.onNewsClosed(manual);
                    }
                }
            }, 250);
        } else {
            if (controller != null) {
                controller.onNewsClosed(manual);
            }
        }
    }

    @Override
    public void onNewsCreativeClicked(NewsInteraction newsInteraction, NewsContext newsContext, NewsCreativeHandler handler) {
        // Click handling belongs to the interaction; the activity is passed so it can act on the
        // creative.
        newsInteraction.clicked(newsContext, handler, main);
    }


    public void initNews(OnNewsPluginController controller, BigQueryTracker bqTracker) {
        // Stored before applyProperties, which reads controller.onAutoNewsResetOnStart() to
        // configure the auto news manager.
        this.controller = controller;
        this.bqTracker = bqTracker;

        Logger.debug(TAG, "init news started");

        // The order matters: initObjects calls init on components that need the references set in
        // applyProperties.
        createObjects();
        applyProperties();
        initObjects();

        // Mark news as enabled
        newsEnabled = true;

        // Handle queued new session
        if (newSessionPending) {
            // Cleared before the replay; onNewSession itself never touches the flag.
            newSessionPending = false;
            onNewSession();
        }

        // Handle queued grid cloud ready
        if (pendingGridReady) onGridReady();

        // Handle queued first scene init
        if (firstSceneInitPending) {
            firstSceneInitPending = false;
            onFirstSceneInit();
        }
    }

    /**
     * Forwards grid readiness to the grid data proxy, or queues it until news are initialized.
     */
    public void onGridReady() {
        if (newsEnabled) {
            pendingGridReady = false;
            Logger.debug(TAG, "onGridReady");
            // Safe only after initNews, because newsGridDataProxy is created in createObjects.
            newsGridDataProxy.onGridReady();
        } else {
            Logger.debug(TAG, "onGridReady pending");
            pendingGridReady = true;
        }
    }

    public void onFirstSceneInit() {
        // Before initNews, or while the reporter is missing, the call is only queued. initNews
        // replays it after enabling news, and the reporter exists by then.
        if (newsEnabled && gridDataEventReporter != null) {
            gridDataEventReporter.onFirstSceneInit();
        } else {
            firstSceneInitPending = true;
        }
    }

    /**
     * The grid reporter hears about the resume before the session is started. The pager, if open,
     * is resumed last.
     */
    public void onAppResume() {
        if (newsEnabled && gridDataEventReporter != null) {
            gridDataEventReporter.onAppResume();
        }

        // Start a new session
        boolean result = newsHelper.startSession();

        // Check if session was actually started
        if (result) {
            if (newsEnabled) {
                onNewSession();
            } else {
                newSessionPending = true;
            }
        }

        // Check if news pager needs to be resumed
        if (newsPager != null) {
            newsPager.onResume();
        }
    }

    /**
     * The pager is paused before the reporter hears about the pause.
     */
    public void onAppPause(boolean screenOff) {
        // Check if news pager needs to be paused
        if (newsPager != null) {
            newsPager.onPause();
        }
        if (newsEnabled && gridDataEventReporter != null) {
            gridDataEventReporter.onAppPause(screenOff);
        }
        // A pause caused by the screen turning off leaves the session running; any other pause
        // ends it.
        if (!screenOff) {
            newsHelper.endSession();
        }
    }

    /**
     * Any stuff that needs to be handled on new session.
     */
    protected void onNewSession() {
        if (autoNewsManager != null)
            autoNewsManager.onNewSession();
        if (gridDataEventReporter != null)
            gridDataEventReporter.onNewSession();
    }

    /**
     * Create all core components
     */
    protected void createObjects() {
        // Constructors take no arguments here; all cross references are set in applyProperties, so
        // creation order within this method does not matter.
        newsGridDataProxy = new NewsGridDataProxy();

        gridDataEventReporter = new GridDataEventReporter();

        autoNewsManager = new AutoNewsManager();
        autoNewsDataParser = new AutoNewsDataParser();
        autoNewsCreativeDataParser = new AutoNewsCreativeDataParser();
        autoNewsInteraction = new AutoNewsInteraction();
        autoNewsEventReporter = new AutoNewsEventReporter();
        autoNewsEventReporter.setContext(main);

        manualNewsManager = new ManualNewsManager();
        manualNewsDataParser = new ManualNewsDataParser();
        manualNewsCreativeDataParser = new ManualNewsCreativeDataParser();
        manualNewsInteraction = new ManualNewsInteraction();
        manualNewsEventReporter = new ManualNewsEventReporter();
        manualNewsEventReporter.setContext(main);

        promoCreativeImageCachePool = new PromoCreativeImageCachePool();
        promoCreativeImageHandlerPool = new PromoCreativeImageHandlerPool();

        Logger.debug(TAG, "init news: objects created");
    }

    /**
     * Apply all properties between core components so that components can talk with each other
     */
    protected void applyProperties() {
        // Both managers and both event reporters share this one grid data proxy, which reports
        // through the single grid event reporter.
        newsGridDataProxy.setGridDataEventReporter(gridDataEventReporter);
        newsGridDataProxy.setContext(main);

        gridDataEventReporter.setBigQueryTracker(bqTracker);
        gridDataEventReporter.setContext(main);

        autoNewsManager.setNewsGridDataProxy(newsGridDataProxy);
        autoNewsManager.setNewsDataParser(autoNewsDataParser);
        autoNewsManager.setNewsEventReporter(autoNewsEventReporter);
        // Auto and manual managers share one image handler pool, which is backed by one cache pool
        // set at the end of this method.
        autoNewsManager.setImageHandlerPool(promoCreativeImageHandlerPool);
        autoNewsManager.setContext(main);
        // Without a controller, the manager keeps its own default for clearing shown auto news on
        // start.
        if (controller != null) {
            autoNewsManager.setClearNewsShown(controller.onAutoNewsResetOnStart());
        }

        autoNewsDataParser.setCreativeDataParser(autoNewsCreativeDataParser);

        autoNewsInteraction.setNewsManager(autoNewsManager);
        autoNewsInteraction.setNewsEventReporter(autoNewsEventReporter);

        autoNewsEventReporter.setNewsGridDataProxy(newsGridDataProxy);
        autoNewsEventReporter.setBigQueryTracker(bqTracker);

        manualNewsManager.setNewsGridDataProxy(newsGridDataProxy);
        manualNewsManager.setNewsDataParser(manualNewsDataParser);
        manualNewsManager.setNewsEventReporter(manualNewsEventReporter);
        manualNewsManager.setImageHandlerPool(promoCreativeImageHandlerPool);
        manualNewsManager.setContext(main);

        manualNewsDataParser.setCreativeDataParser(manualNewsCreativeDataParser);

        manualNewsInteraction.setNewsManager(manualNewsManager);
        manualNewsInteraction.setNewsEventReporter(manualNewsEventReporter);

        manualNewsEventReporter.setNewsGridDataProxy(newsGridDataProxy);
        manualNewsEventReporter.setBigQueryTracker(bqTracker);

        promoCreativeImageHandlerPool.setCachePool(promoCreativeImageCachePool);

        Logger.debug(TAG, "init news: properties set");
    }

    /**
     * Initializing objects. This method must be called after properties are set.
     */
    protected void initObjects() {
        // The anonymous helper copies the inherited nonClassicEnabled and placementId values into
        // the manual interaction before opening. If openNews fails, the controller hears that
        // manual news closed, so it is never left waiting.
        manualNewsSoftViewHelper = new ManualNewsSoftViewHelper(main, R.id.news_view_pager) {
            @Override
            protected void showInternal() {
                super.showInternal();

                manualNewsInteraction.setNonClassicEnabled(nonClassicEnabled);
                manualNewsInteraction.setPlacementId(placementId);

                if (!openNews(manualNewsManager, manualNewsInteraction)) {
                    if (controller != null) {
                        controller.onNewsClosed(true);
                    }
                }
            }

            // Closes any open pager, then resets the interaction to classic mode with no
            // placement. onNewsClosed therefore reads the non-classic flag before calling hide().
            @Override
            public void hideImpl() {
                if (newsPager != null) {
                    newsPager.closeNewsPager();
                }

                manualNewsInteraction.setNonClassicEnabled(false);
                manualNewsInteraction.setPlacementId(null);
            }
        };

        // Same pattern for auto news, with no placement or non-classic state to copy or reset.
        autoNewsSoftViewHelper = new AutoNewsSoftViewHelper(main, R.id.news_view_pager) {
            @Override
            protected void showInternal() {
                super.showInternal();

                if (!openNews(autoNewsManager, autoNewsInteraction)) {
                    if (controller != null) {
                        controller.onNewsClosed(false);
                    }
                }
            }

            @Override
            public void hideImpl() {
                if (newsPager != null) {
                    newsPager.closeNewsPager();
                }
            }
        };

        // Reporter and proxy are initialized before the managers that use them.
        gridDataEventReporter.init();
        newsGridDataProxy.init();
        autoNewsManager.init();
        manualNewsManager.init();

        Logger.debug(TAG, "init news: objects initialized");
    }

    public void openManualNews() {
        Logger.debug(TAG, "openManualNews");

        // The button click is recorded with the current handler, which may be null, before the
        // classic pager is shown.
        if (manualNewsManager != null && manualNewsManager.isNewsReady()) {
            manualNewsInteraction.buttonClicked(currentButtonHandler);
            manualNewsSoftViewHelper.show();
        } else {
            if (controller != null) {
                controller.onNewsClosed(true);
            }
        }
    }

    public void openManualNewsOnPlacement(String placementId) {
        Logger.debug(TAG, "openManualNewsOnPlacement " + placementId);

        if (manualNewsManager != null && manualNewsManager.isNewsReady()) {
            // Placement openings skip the button click report and pass the placement to the helper
            // for non-classic display.
            manualNewsSoftViewHelper.showNonClassic(placementId);
        } else {
            if (controller != null) {
                controller.onNewsClosed(true);
            }
        }
    }

    public void openAutoNews() {
        Logger.debug(TAG, "openAutoNews");

        // After showing, the controller is told auto news are no longer ready, so it does not
        // offer them again while they are open. If they are not ready, an auto close is reported
        // instead.
        if (autoNewsManager != null && autoNewsManager.isNewsReady()) {
            autoNewsSoftViewHelper.show();
            if (controller != null) {
                controller.onAutoNewsReady(false);
            }
        } else {
            if (controller != null) {
                controller.onNewsClosed(false);
            }
        }
    }

    public void manualNewsButtonShown() {

    }

    /**
     * Returns true when a shown helper consumed the press; the manual helper takes precedence over
     * the auto helper. The event path in onEvent ignores the result.
     */
    public boolean onBackPressed() {
        boolean result = true;

        if (newsEnabled) {
            if (manualNewsSoftViewHelper != null && manualNewsSoftViewHelper.isShown()) {
                Logger.debug(TAG, "Back pressed handled by manual news");
                manualNewsSoftViewHelper.onBackPressed();
            } else if (autoNewsSoftViewHelper != null && autoNewsSoftViewHelper.isShown()) {
                Logger.debug(TAG, "Back pressed handled by auto news");
                autoNewsSoftViewHelper.onBackPressed();
            } else {
                result = false;
            }
        } else {
            result = false;
        }

        if (!result) {
            Logger.debug(TAG, "Back pressed not handled");
        }

        return result;
    }

    /**
     * With null data and newsClosed false, the button is cleared and the controller receives
     * (null, null). Otherwise the recommended handler for the current manual news context is
     * compared with currentButtonHandler, and the controller is updated only when it changes.
     */
    protected void onButtonUpdate(Object data, boolean newsClosed) {
        if (manualNewsInteraction == null)
            return;

        if (data == null && !newsClosed) {
            currentButtonHandler = null;
            if (controller != null) {
                controller.onManualNewsBtnUpdate(null, null);
            }
        } else {
            NewsContext newsContext;
            ManualNewsData manualNewsData;

            newsContext = manualNewsInteraction.getNewsManager().getCurrentNewsContext();
            manualNewsData = newsContext == null ? null : (ManualNewsData) newsContext.getData();

            // If the placement policy exists but lacks DEFAULT, the controller receives (null,
            // null). currentButtonHandler is left unchanged here.
            if (manualNewsData != null && manualNewsData.getPlacementPolicy() != null && !manualNewsData.getPlacementPolicy().contains(ManualNewsPlacementPolicy.DEFAULT)) {
                Logger.debug(TAG, "Default placement not enabled");

                if (controller != null) {
                    controller.onManualNewsBtnUpdate(null, null);
                }

                return;
            }

            // A missing news context yields a null handler, which clears the button if a handler
            // was previously set.
            ManualNewsButtonHandler buttonHandler = newsContext == null ? null : manualNewsInteraction.getRecommendedUpcomingButtonHandler(newsContext);
            if (buttonHandler != currentButtonHandler) {
                currentButtonHandler = buttonHandler;

                Logger.debug(TAG, "New button handler");

                if (currentButtonHandler != null) {
                    Logger.debug(TAG, "New non-null button handler");

                    String effect;
                    // Falls back to "default" when the handler has no image handler or its cache
                    // has no file path.
                    String tex = "default";

                    effect = buttonHandler.getCreativeData().getButtonEffect();

                    if (currentButtonHandler.getButtonImageHandler() != null) {
                        if (currentButtonHandler.getButtonImageHandler().getCache().getFilePath() != null) {
                            tex = currentButtonHandler.getButtonImageHandler().getCache().getFilePath();

                            // Making sure texture can be loaded
                            try {
                                // A decode returning null reports the failure and sends the
                                // controller "default" with the creative's effect.
                                // currentButtonHandler has already been updated, so the same
                                // handler counts as unchanged next time.
                                if (UnscaledBitmapLoader.decodeByteArray(currentButtonHandler.getButtonImageData()) == null) {
                                    manualNewsInteraction.buttonTextureLoadFailed(newsContext, currentButtonHandler);
                                    if (controller != null) {
                                        controller.onManualNewsBtnUpdate("default", effect);
                                    }
                                    return;
                                }
                            } catch (Exception e) {
                                Logger.debug(TAG, "buttonTextureLoadFailed {0}", e);
                            } catch (Error e) {
                                Logger.debug(TAG, "buttonTextureLoadFailed {0}", e);
                            }
                        }
                    }

                    if (controller != null) {
                        // The button is reported as shown only when a controller actually received
                        // the update.
                        controller.onManualNewsBtnUpdate(tex, effect);
                        manualNewsInteraction.buttonShown(currentButtonHandler);
                    }
                } else {
                    if (controller != null) {
                        controller.onManualNewsBtnUpdate(null, null);
                    }
                }
            } else {
                Logger.debug(TAG, "Same button handler");
            }

        }
    }
}
