package com.meta.mm.managers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.meta.mm.MetaConstants;
import com.meta.mm.R;
import com.meta.mm.controller.StockController;
import com.meta.mm.controller.impl.StockControllerImpl;
import com.meta.mm.core.FeatureRegistry;
import com.meta.mm.model.finance.Stock;
import com.meta.mm.model.finance.StockCollection;
import com.meta.mm.network.rest.StockRestApi;
import com.meta.mm.protocol.ServiceDescriptor;
import com.meta.mm.utils.LogUtils;
import com.meta.mm.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.meta.mm.utils.LogUtils.LOGD;
import static com.meta.mm.utils.LogUtils.LOGE;
import static com.meta.mm.utils.LogUtils.LOGI;
import static com.meta.mm.utils.LogUtils.LOGV;
import static com.meta.mm.utils.LogUtils.LOGW;

/**
 * <p>
 * This is the stock manager which retrieves the high level information/data of user-specified
 * security stock, such as Google stock, Apple stock and etc. The information of the stock includes
 * stock price, price changes, percentage of price changes and etc, depending on the REST API
 * provided by the backend service. This Manager is able to cache the stock information locally
 * during the manager active, so that the stock information can be updated from local cache on a
 * regular basis, rather than to keep generating excessive REST API requests to the stock
 * information service.
 */
public class StockManager extends BaseManager
        implements ServiceDescriptor.CharacteristicsAttrKeys, ServiceDescriptor.ServiceUUIDList {

    private static final String TAG = LogUtils
            .makeLogTag(StockManager.class);

    private static StockManager sInstance;

    /**
     * 2 * 60 * 60 = 7200 s. startPeriodicUpdates scales this to 7,200,000 ms in long arithmetic.
     */
    private static final long STOCK_UPDATE_FREQUENCY_IN_SECONDS = 2 * 60 * 60; // 2 hour

    /**
     * Prices are sent as fixed point: "123.456" becomes 123456. The cast truncates toward zero.
     */
    private static final int STOCK_PRICE_RESOLUTION = 1000;
    private static final int STOCK_PRICE_CHANGE_RESOLUTION = 1000;
    /**
     * Percentages are sent in hundredths: "+1.25%" becomes 125.
     */
    private static final int STOCK_PRICE_PERCENTAGE_CHANGE_RESOLUTION = 100;

    /**
     * Each stock slot uses five consecutive format keys: symbol, price, percentage change, price
     * change, market. Slot 2 uses entries 10 to 14.
     */
    private static final int NUM_STOCK_KEYS = 5;

    /**
     * Symbols and market names longer than this are cut to their first MAXIMUM_MSTRING_FOR_STOCK -
     * 1 characters. A 12-character symbol becomes 8 characters, while a 9-character one is kept
     * whole.
     */
    private static final int MAXIMUM_MSTRING_FOR_STOCK = 9;

    private StockController mStockController;
    private StockRestApi mStockRestApi;
    private Map<String, Stock> mStockCache;

    // create a PendingIntent object used to trigger AlarmReceiver
    private PendingIntent mOperation;
    // Setting this flag to true means that periodic stock updates are enabled.
    private boolean mPeriodicUpdatesIsEnabled = false;


    /**
     * The network connectivity listener.
     */
    private BroadcastReceiver mNetworkConnectivityListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetInfo != null && activeNetInfo.isConnected()) {
                LOGV(TAG, "Network changed");
                // The listener unregisters itself on the first connected broadcast. It therefore
                // triggers at most one catch-up update per registration.
                mContext.unregisterReceiver(this);
                // The network may return after the manager was stopped. In that case no update is
                // made.
                if (isStarted()) {
                    updateAllStockData();
                }
            }
        }
    };


    /**
     * Alarm receiver class hold the broadcast receivers that will listen to the messages triggered
     * by the alarm service and take action.
     */
    private BroadcastReceiver mStockUpdateAlarmReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals("com.meta.mm.extra.PERIODICALLY_UPDATE_STOCK")) {
                    LOGV(TAG, "Received periodic update.");

                    // Clearing first forces every saved stock to be fetched again. Without it, a
                    // cached quote would be resent forever.
                    mStockCache.clear();

                    updateAllStockData(UpdateFlag.UPDATE_ON_SUCCESS);
                }
            }
        }
    };

    /**
     * Holds the application context passed by getInstance. That context is also used for the
     * controller and REST client.
     */
    private StockManager(Context context) {
        super(context);

        mId = Long.valueOf(ManagersRegistry.ID_STOCK);
        mDatasourceName = mContext.getString(R.string.stock_manager_datasource);
        mName = mContext.getString(R.string.stock_manager_name);
        mDescription = mContext.getString(R.string.stock_manager_desc);

        mIsSupported = !MetaConstants.unsupportedFeatures.contains(FeatureRegistry.STOCK);

        mStockCache = Collections.synchronizedMap(new HashMap<String, Stock>());

        mStockController = StockControllerImpl.getInstance(mContext.getApplicationContext());
        mStockRestApi = new StockRestApi(mContext.getApplicationContext());
    }

    public static StockManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new StockManager(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public boolean isSupported() {
        return !MetaConstants.unsupportedFeatures.contains(FeatureRegistry.STOCK);
    }

    @Override
    public void updateAll(UpdateFlag updateFlag) {
        updateAllStockData(updateFlag);
    }

    @Override
    protected void onStart() {
        LOGI(TAG, "onStart()...");
        // The first alarm fires one full interval after start. The update below covers the gap
        // immediately.
        startPeriodicUpdates();
        // ALWAYS_UPDATE makes the service write the characteristic even for this first, possibly
        // cache-only result.
        updateAllStockData(UpdateFlag.ALWAYS_UPDATE);
    }

    @Override
    protected void onStop() {
        LOGI(TAG, "onStop()...");
        stopPeriodicUpdates();
    }

    /**
     * Performs stock data update and updates the service's characteristic depending on the given
     * update flag.
     */
    public void updateAllStockData(final UpdateFlag updateFlag) {
        LOGV(TAG, "updateAllStockData()...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Work runs on a new thread per call because the REST fetch blocks. The order of
                // the saved list decides which slot each stock occupies.
                List<Stock> savedStockList = mStockController.getSavedStocks();
                List<String> toBeRequestedStockList = new ArrayList<>();

                for (Stock savedStock : savedStockList) {
                    // Checks if stock exists in cache
                    if (!mStockCache.containsKey(savedStock.getSymbol())) {
                        // If stock doesn't exist in cache, made request to out rest api to get
                        // stock's data later
                        toBeRequestedStockList.add(savedStock.getSymbol());
                    }
                }

                // Make requests and stored stock's data to cache
                if (!toBeRequestedStockList.isEmpty()) {
                    // Only symbols missing from the cache are requested. If none are missing, no
                    // request is made.
                    StockCollection fetchedStocksData = mStockRestApi
                            .getStockData(toBeRequestedStockList);
                    // A null collection or null list leaves the cache unchanged. Those stocks then
                    // fall back to their saved data below.
                    if (fetchedStocksData != null && fetchedStocksData.getStocks() != null) {
                        for (Stock fetchedStock : fetchedStocksData.getStocks()) {
                            mStockCache.put(fetchedStock.getSymbol(), fetchedStock);
                        }
                    }
                }

                List<Stock> savedStockListWithData = new ArrayList<>();
                for (Stock savedStock : savedStockList) {
                    // Every saved stock yields exactly one entry, so the list keeps the saved
                    // order and length.
                    Stock cachedStock = mStockCache.get(savedStock.getSymbol());
                    if (cachedStock == null) {
                        // If the stock does not have available data inside
                        // cache even after trying to fetch it from REST API,
                        // use the information fetched from database directly.
                        savedStockListWithData.add(savedStock);
                    } else {
                        savedStockListWithData.add(cachedStock);
                    }
                }

                sendStockInfoDataToService(savedStockListWithData, updateFlag);
            }
        }).start();

        // Checked on the calling thread right after starting the fetch. If offline, the
        // connectivity listener schedules a retry once a network connects.
        if (!Utils.isNetworkConnectionAvailable(mContext)) {
            // register the receiver to send to broadcast when the network is back.
            mContext.registerReceiver(mNetworkConnectivityListener,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public void updateAllStockData() {
        updateAllStockData(UpdateFlag.UPDATE_ON_SUCCESS);
    }

    /**
     * Setup alarm to updated stock's data periodically.
     */
    private synchronized void startPeriodicUpdates() {
        // The enabled flag makes repeated starts register the receiver and alarm only once. The
        // methods are synchronized so start and stop cannot interleave.
        if (!mPeriodicUpdatesIsEnabled) {
            // register an intent-filter for our broadcast receiver
            mContext.registerReceiver(mStockUpdateAlarmReceiver,
                    new IntentFilter("com.meta.mm.extra.PERIODICALLY_UPDATE_STOCK"));
            mOperation = PendingIntent
                    .getBroadcast(mContext, 0,
                            new Intent("com.meta.mm.extra.PERIODICALLY_UPDATE_STOCK"), 0);

            //Setup alarm.
            AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            // An inexact repeating RTC_WAKEUP alarm lets the system batch deliveries and wakes the
            // device. Intervals may drift from exactly two hours.
            am.setInexactRepeating(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + STOCK_UPDATE_FREQUENCY_IN_SECONDS * 1000,
                    STOCK_UPDATE_FREQUENCY_IN_SECONDS * 1000, mOperation);

            mPeriodicUpdatesIsEnabled = true;
        }
    }

    /**
     * Stop the out-standing alarms which triggers periodic updates.
     */
    private synchronized void stopPeriodicUpdates() {
        if (mPeriodicUpdatesIsEnabled) {
            //Stop alarm.
            AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            am.cancel(mOperation);
            mContext.unregisterReceiver(mStockUpdateAlarmReceiver);

            mPeriodicUpdatesIsEnabled = false;
        }
    }

    /**
     * Get stock information from stock controller, put to array and send it to metaservice.
     * Information includes stock's symbol; current stock's price; last stock's price change; stock's
     * price change percentage and stock's exchange market.
     *
     * @param fetchedStockList the list of stock info fetched from the REST API.
     * @param updateFlag       the flag to indicate to update the STOCK chararcteristic or not.
     */
    private void sendStockInfoDataToService(
            List<? extends Stock> fetchedStockList, UpdateFlag updateFlag) {
        // UPDATE_NEVER sends nothing at all, not even empty slots.
        if (updateFlag == UpdateFlag.UPDATE_NEVER) {
            LOGW(TAG, "Update never flag is set.");
            return;
        } else {
            // The format array must hold at least getMaxAmountOfSupportedStockItems() *
            // NUM_STOCK_KEYS keys, or slot indexing overruns it.
            String[] stockCharacteristicFormat = ServiceDescriptor.ServiceDescriptorDictionary
                    .get("5F30647C-7BAC-42F4-B1DE-0E2C5AB27F44").mFormat;

            // Create a map for the information of multiple stock items.
            Map<String, Object> stocksInfoDataArray = new HashMap<>();

            // make map that will hold information about the list of stocks requested by the user,
            // along appending of data of non-supported stocks
            for (int i = 0; i < mStockController.getMaxAmountOfSupportedStockItems(); i++) {
                // Every supported slot is filled. Slots past the list end, or with null stocks,
                // get null values so all keys are always present. Stocks beyond the supported
                // count are not sent.
                if (i < fetchedStockList.size()) {
                    if (fetchedStockList.get(i) != null) {
                        stocksInfoDataArray
                                .putAll(buildStockInfoArray(fetchedStockList.get(i),
                                        stockCharacteristicFormat, i));
                    } else {
                        LOGD(TAG, "No information is provided for stock # " + i + " ...");
                        stocksInfoDataArray
                                .putAll(buildStockInfoArray(null, stockCharacteristicFormat, i));
                    }
                } else {
                    LOGD(TAG, "Stock #" + i + " placeholder does not configure stock code yet...");
                    stocksInfoDataArray
                            .putAll(buildStockInfoArray(null, stockCharacteristicFormat, i));
                }
            }

            HashMap<String, Object> sendingData = new HashMap<>();
            sendingData.put("metaservice_charact_data_type_key",
                    "metaservice_charact_data_type_charact_data");

            sendingData.put("metaservice_charact_data_uuid_key",
                    "5F30647C-7BAC-42F4-B1DE-0E2C5AB27F44");
            sendingData.put("metaservice_charact_data_key", stocksInfoDataArray);
            // True only for ALWAYS_UPDATE. UPDATE_ON_SUCCESS sends false.
            sendingData.put("metaservice_charact_data_update_flag_key",
                    updateFlag == UpdateFlag.ALWAYS_UPDATE);

            if (mOnDataAvailableForMetaServiceListener != null) {
                mOnDataAvailableForMetaServiceListener.sendDataToMetaService(sendingData);
            } else {
                LOGE(TAG, "OnDataAvailableForMetaServiceListener is not initialized!");
            }
        }
    }

    /**
     * Build stock data map using data from provided stockItem.
     *
     * @param stockItem                          the stock item to be added to map.
     * @param stockCharacteristicFormat          the stock characteristic format.
     * @param index                              the index of current stock item.
     * @return formatted Map that will contain mapped stock data.
     */
    private Map<String, Object> buildStockInfoArray(
            Stock stockItem, String[] stockCharacteristicFormat, int index) {

        Map<String, Object> stockInfoDataArray = new HashMap<>();

        if (stockItem != null) {
            // Non-ASCII characters are removed before the length limit applies, so the limit
            // counts ASCII characters only.
            String stockSymbol = replaceNonAsciiCharacters(stockItem.getSymbol());
            String stockMarket = replaceNonAsciiCharacters(stockItem.getStockExchange());

            // put short symbol of the stock
            String symbolKey = stockCharacteristicFormat[index * NUM_STOCK_KEYS + 0];
            // A null symbol or "N/A" is sent as null rather than as text.
            stockSymbol = stockItem != null && stockItem.getSymbol() != null && !stockItem
                    .getSymbol().equals("N/A") ? stockSymbol.length()
                    > MAXIMUM_MSTRING_FOR_STOCK ?
                    stockSymbol.substring(0, MAXIMUM_MSTRING_FOR_STOCK - 1) : stockSymbol : null;
            stockInfoDataArray.put(symbolKey, stockSymbol);

            // put price of the stock
            stockInfoDataArray.put(stockCharacteristicFormat[index * NUM_STOCK_KEYS + 1],
                    stockItem != null && stockItem.getPrice() != null && !stockItem.getPrice()
                            .equals("N/A") ? convertStockPrice(stockItem.getPrice()) : null);

            // put the percentage change of the stock price
            stockInfoDataArray.put(stockCharacteristicFormat[index * NUM_STOCK_KEYS + 2],
                    stockItem != null && stockItem.getPercentageChange() != null && !stockItem
                            .getPercentageChange().equals("N/A") ?
                            convertStockPricePercentageChange(
                                    stockItem.getPercentageChange()) : null);

            // put change of the stock price
            stockInfoDataArray.put(stockCharacteristicFormat[index * NUM_STOCK_KEYS + 3],
                    stockItem != null && stockItem.getPriceChange() != null && !stockItem
                            .getPriceChange().equals("N/A") ?
                            convertStockPriceChanges(stockItem.getPriceChange()) : null);

            // put the short name of the stock exchange market
            String marketKey = stockCharacteristicFormat[index * NUM_STOCK_KEYS + 4];
            stockMarket = stockItem != null && stockItem.getStockExchange() != null && !stockItem
                    .getStockExchange().equals("N/A") ? stockMarket.length()
                    > MAXIMUM_MSTRING_FOR_STOCK ?
                    stockMarket.substring(0, MAXIMUM_MSTRING_FOR_STOCK - 1) : stockMarket : null;
            stockInfoDataArray.put(marketKey, stockMarket);

        } else {
            // An empty slot still writes all five keys with null, matching the key layout of a
            // filled slot.
            stockInfoDataArray.put(stockCharacteristicFormat[index * NUM_STOCK_KEYS + 0], null);
            stockInfoDataArray.put(stockCharacteristicFormat[index * NUM_STOCK_KEYS + 1], null);
            stockInfoDataArray.put(stockCharacteristicFormat[index * NUM_STOCK_KEYS + 2], null);
            stockInfoDataArray.put(stockCharacteristicFormat[index * NUM_STOCK_KEYS + 3], null);
            stockInfoDataArray.put(stockCharacteristicFormat[index * NUM_STOCK_KEYS + 4], null);
        }
        return stockInfoDataArray;
    }


    /**
     * Replace all non-ASCII characters.
     *
     * @param rawStr System raw input data.
     * @return the input without non-ASCII characters, or null if the input is null.
     */
    private String replaceNonAsciiCharacters(String rawStr) {
        String result = null;
        if (rawStr != null) {
            // eliminating non-ASCII characters.
            result = rawStr.replaceAll("[^\\p{ASCII}]", "");
        }
        return result;
    }

    /**
     * Replace useless symbols such as "+" and "%".
     *
     * @param rawStr System raw input data.
     * @return the input without "+" and "%", or null if the input is null.
     */
    private String replaceUselessSymbols(String rawStr) {
        String result = null;
        if (rawStr != null) {
            // eliminating "+" and "%" characters.
            result =  rawStr.replaceAll("[+%]", "");
        }
        return result;
        }

    /**
     * Convert the string from StockController into the percentage of change in the format which
     * can be sent to the Metaservice.
     *
     * @param stockPercentageChanges the percentage change of the stock value as a string received
     *                               from the StockController.
     * @return the percentage of the change of the stock value
     * (-x + 0.01 / 0.01, signed 16 bit).
     */
    private int convertStockPricePercentageChange(String stockPercentageChanges) {
        String validExpression = replaceUselessSymbols(stockPercentageChanges);
        // float has about seven significant digits, so large values may lose their last digit
        // before the cast truncates.
        float percentage = Float.parseFloat(validExpression) * STOCK_PRICE_PERCENTAGE_CHANGE_RESOLUTION;
        return (int) percentage;
    }

    /**
     * Convert the string from StockController into the stock value in the format which can be sent
     * to the Metaservice.
     *
     * @param stockPrice the value of the stock as a string received from the StockController.
     * @return the value of the stock(x * 1000, unsigned 32 bit).
     */
    private int convertStockPrice(String stockPrice) {
        stockPrice = replaceUselessSymbols(stockPrice);
        float priceFloat = Float.parseFloat(stockPrice) * STOCK_PRICE_RESOLUTION;

        return (int) priceFloat;

    }

    /**
     * Convert the string from StockController into the change of the stock value in the format which
     * can be sent to the Metaservice.
     *
     * @param stockPriceChanges the change of the stock value as a string received from the
     *                          StockController.
     * @return the value of the change of the stock value(-x * 1000 / 1000, signed 32 bit).
     */
    private int convertStockPriceChanges(String stockPriceChanges) {
        String validExpression = replaceUselessSymbols(stockPriceChanges);
        // A negative change keeps its sign: "-0.5" becomes -500.
        float priceChangesFloat = Float.parseFloat(
                replaceUselessSymbols(validExpression)) * STOCK_PRICE_CHANGE_RESOLUTION;
        return (int) priceChangesFloat;
    }


} // end of class
