package com.dormevik.dormevik.PTBLE;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BluetoothSerialDispatcher {

    private static final String TAG = BluetoothSerialDispatcher.class.getSimpleName();

    private static BluetoothSerialDispatcher sInstance;

    private final Context mApplicationContext;
    private final SharedPreferences mSharedPrefs;

    public static final String DISPATCHER_TASK_TIMEOUT_BROADCAST = "DISPATCHER_TASK_TIMEOUT_BROADCAST";
    public static final String DEVICE_DISCONNECTED_BROADCAST = "DEVICE_DISCONNECTED_BROADCAST";

    private static final String SHARED_PREFS_FILE = "SharedPreferencesFile";
    private static final String CONNECTED_DEVICE_ADDRESS = "ConnectedDeviceAddress";

    private static final String MOST_RECENT_DEVICE_ADDRESS = "MostRecentDeviceAddress";

    /**
     * The operation which is currently in progress.
     */
    private BluetoothSerialOperation mCurrentOperation;

    private AsyncTask mCurrentTimeoutAsyncTask;

    // -----------------------------------
    //    CONNECTED DEVICE CONFIG
    // -----------------------------------

    /**
     * The device which last successfully connected.
     */
    private BluetoothDevice mLastKnownDevice;


    /**
     * This set holds devices whose connection failed or whose operation timed out. add() rejects
     * their non-connect operations until they connect again.
     */
    private Set<BluetoothDevice> mBlacklistedDevices = Collections.synchronizedSet(new HashSet<BluetoothDevice>());

    // -----------------------------------
    //   CONTROL BOOLEANS
    // -----------------------------------

    private Boolean mStopAllOperations = false;

    // -----------------------------------
    //   TASK QUEUE OBJECTS
    // -----------------------------------

    /**
     * The queue where serial operations are pushed to. This operations are
     * processed using a FIFO ordering.
     */
    private ConcurrentLinkedQueue<BluetoothSerialOperation> mSerialQueue;

    /**
     * The connected {@link BluetoothGatt} objects, keyed by device. A {@link BluetoothGatt}
     * is removed from this Map when its connection is closed or fails.
     */
    private ConcurrentHashMap<BluetoothDevice, BluetoothGatt> mConnectedGatts;

    /**
     * Devices mapped to the last enqueued operation that they were associated with
     */
    private ConcurrentHashMap<BluetoothDevice, BluetoothSerialOperation> mLastKnownDeviceOperation;

    /**
     * Devices mapped to the last enqueued SIMPLE_CONNECT operation that they were associated with
     */
    private ConcurrentHashMap<BluetoothDevice, BluetoothSerialOperation> mLastKnownDeviceConnectOperation;

    // -----------------------------------
    //      CONSTRUCTOR
    // -----------------------------------

    /**
     * Singleton private constructor
     */
    private BluetoothSerialDispatcher(Context context) {
        // Only the application context is kept, so the process-wide singleton never holds an
        // Activity.
        mApplicationContext = context.getApplicationContext();
        // Initialize SharedPreferences
        mSharedPrefs = mApplicationContext.getSharedPreferences(
                SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        // Create the serial queue
        mSerialQueue = new ConcurrentLinkedQueue<>();
        // Initialize our GATT hashtable
        // We only store unique device/gatt pairs
        mConnectedGatts = new ConcurrentHashMap<>();
        mLastKnownDeviceOperation = new ConcurrentHashMap<>();
        mLastKnownDeviceConnectOperation = new ConcurrentHashMap<>();
        // Register a receiver which keeps track of whether Bluetooth adapter is ON/OFF
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // ERROR is the default when the extra is missing, and it matches no case in
                    // handleBluetoothStateChange, so such an intent does nothing.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    handleBluetoothStateChange(state);
                }
            }
        };
        // The receiver is registered once, for the lifetime of the singleton.
        mApplicationContext.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Use this static method to obtain an instance
     * of the single {@link BluetoothSerialDispatcher}
     * object.
     *
     * @param context The application context object.
     * @return the one and only instance of
     * {@link BluetoothSerialDispatcher} that is allowed.
     */
    public static synchronized BluetoothSerialDispatcher getInstance(Context context) {
        // The method is synchronized on the class, so concurrent first calls create only one
        // instance.
        if (sInstance == null) {
            sInstance = new BluetoothSerialDispatcher(context.getApplicationContext());
        }
        return sInstance;
    }

    // -----------------------------------
    //         QUEUE METHODS
    // -----------------------------------

    /**
     * Pushes a {@link BluetoothSerialOperation}
     * object to the internal {@link ConcurrentLinkedQueue}.
     *
     * @param operation the {@link BluetoothSerialOperation}
     *                  object to push.
     */
    public synchronized void add(BluetoothSerialOperation operation) {
        // Set the global stop flag to false, this will be set to true later when operations aren't going so well
        mStopAllOperations = false;
        // Add the operation to the queue, then save that we last attempted to run some ops for this device
        if(mBlacklistedDevices.contains(operation.getDevice())) {
            // Operations for a blacklisted device are dropped, except connect operations. Those
            // are still queued so the device can be retried, and a successful connect removes it
            // from the blacklist.
            Log.w(TAG, "An operation was enqueued where its device is on the dispatcher blacklist!");
            if(!operation.isConnectOperation()) {
                return;
            }
        }
        mSerialQueue.add(operation);
        // Each map keeps only the newest operation per device, so a later operation of the same
        // type replaces the earlier one. Connection and change events are routed by device to this
        // newest entry; read and write results go to the operation in progress.
        mLastKnownDeviceOperation.put(operation.getDevice(), operation);
        switch (operation.getOperationType()) {
            case SIMPLE_CONNECT:
                mLastKnownDeviceConnectOperation.put(operation.getDevice(), operation);
                break;
        }
        Log.v(TAG, "Enqueued an operation to serial queue, queue size: " + mSerialQueue.size());
        // If we're not already running a callback, start up the task queue again
        if (mCurrentOperation == null) {
            // The loop is started only when idle. While an operation is running, the GATT
            // callbacks keep draining the queue.
            executeRunLoop();
        }
    }

    /**
     * This reflects only GATTs recorded on STATE_CONNECTED and not yet removed, not the system's
     * own connection state.
     */
    public boolean isDeviceConnected(BluetoothDevice device) {
        return mConnectedGatts.containsKey(device);
    }

    /**
     * This is the preferred method of initiating a simple connection with any of the bluetooth
     * devices. The callback can be any kind of callback defined in
     * {@link BluetoothSerialOperationCallback} or one of its abstract classes.
     */
    public synchronized void connectToDevice(BluetoothDevice device, BluetoothSerialOperationCallback callback) {
        // Only the type, device and callback are set for a connect operation.
        BluetoothSerialOperation operation = new BluetoothSerialOperation(
                BluetoothSerialOperation.BluetoothOperationType.SIMPLE_CONNECT,
                device, null, null, null, callback, null
        );
        add(operation);
    }

    /**
     * Forgets the saved device, unbonds from the last known device and closes its GATT
     */
    public synchronized void disconnectUnbondForgetLastKnownDevice() {

        // Remove the last device from shared prefs first, then unbond and close its GATT
        if(mLastKnownDevice != null) {
            clearSavedDevice();
            if (mLastKnownDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                unbondFrom(mLastKnownDevice);
            }
            closeGattForDevice(mLastKnownDevice);
            // The field is cleared last because the calls above use it.
            mLastKnownDevice = null;
        }

    }

    public synchronized void bondWith(BluetoothDevice device) {

        try {
            // createBond(int) is looked up by reflection. If lookup or invoke throws, the catch
            // falls back to the public no-argument createBond.
            Method m = device.getClass()
                    .getMethod("createBond", int.class);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // This asks for bonding over the LE transport. TRANSPORT_LE exists from API level
                // M.
                m.invoke(device, BluetoothDevice.TRANSPORT_LE);
            } else {
                device.createBond();
            }
        } catch (Exception e) {
            device.createBond();
            e.printStackTrace();
        }

    }

    public synchronized boolean unbondFrom(BluetoothDevice device) {
        // If we're not bonded with the given device, return false
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            return false;
        }
        // Invoke the hidden {@code removeBond} method using reflection
        try {
            Method m = device.getClass()
                    .getMethod("removeBond");
            // removeBond is not public API and is invoked by name. The result is true only when
            // that call returns true, and false when the device is not bonded or reflection fails.
            return (Boolean) m.invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * This method disconnects and closes gatt hooks for the given device
     * @param device The connected {@link BluetoothDevice} to close
     */
    public synchronized void closeGattForDevice(BluetoothDevice device) {
        // The entry is removed before close, so isDeviceConnected turns false at once and a later
        // operation reconnects instead of reusing the closed GATT.
        final BluetoothGatt gatt = mConnectedGatts.get(device);
        if(gatt != null) {
            mConnectedGatts.remove(device);
            refreshDeviceCache(gatt);
            gatt.close();
            String deviceName = device.getName(), deviceAddress = device.getAddress();
            Log.e(TAG, String.format("Disconnected from and closed GATT for device.\nMAC address:%s\nDevice name: %s",
                    deviceAddress, (deviceName != null ? deviceName : "<unnamed>")));
        } else {
            Log.e(TAG, String.format("Attempted to close GATT for device %s but its BluetoothGatt is null in BluetoothSerialDispatcher",
                    device.getAddress()));
        }
    }

    /**
     * Stops the current operation and cancels the current timeout task
     */
    public synchronized void stopAllOperations() {
        // The flag stays true until the next add() resets it. executeRunLoop checks it only after
        // the empty-queue check.
        mStopAllOperations = true;
        if (mCurrentTimeoutAsyncTask != null) {
            // cancel(true) interrupts the timer's wait, so the cancelled task skips the timeout
            // handling.
            mCurrentTimeoutAsyncTask.cancel(true);
        }
        mSerialQueue.clear();
        // With no current operation, the next add() starts the loop again.
        mCurrentOperation = null;
    }

    public synchronized BluetoothGatt getGattForDevice(BluetoothDevice device) {
        return mConnectedGatts.get(device);
    }

    public BluetoothDevice getLastKnownDevice() {
        return mLastKnownDevice;
    }

    /**
     * Returns the most recently connected device from SharedPreferences
     * @return A BluetoothDevice, or null if one doesn't exist
     */
    public BluetoothDevice getSavedDevice() {
        // The result is null when no address is saved or no BluetoothManager is available.
        String address = getSavedDeviceAddress();
        BluetoothManager manager = (BluetoothManager) mApplicationContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return (address == null || manager == null ? null :
                manager.getAdapter().getRemoteDevice(address));
    }

    /**
     * Clears the currently saved device from SharedPreferences
     */
    public void clearSavedDevice() {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.remove(CONNECTED_DEVICE_ADDRESS);
        // apply() writes to disk in the background, but the in-memory value changes at once.
        editor.apply();
    }

    // -----------------------------------
    //       PRIVATE, INTERNAL METHODS
    // -----------------------------------

    private void handleBluetoothStateChange(int state) {
        switch(state) {
            case BluetoothAdapter.STATE_OFF:
                break;
            case BluetoothAdapter.STATE_ON:
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                BluetoothDevice lastDevice = mLastKnownDevice;
                // Only a bonded last device has its GATT closed while the adapter turns off. The
                // entry for an unbonded device stays in mConnectedGatts.
                if(lastDevice != null && lastDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    final BluetoothGatt gatt = mConnectedGatts.get(mLastKnownDevice);
                    if (gatt != null) {
                        closeGattForDevice(mLastKnownDevice);
                    }
                }
                break;
        }
    }

    private boolean refreshDeviceCache(BluetoothGatt gatt){
        try {
            Log.w(TAG, "Calling private method gatt.refresh()");
            // refresh is a hidden BluetoothGatt method invoked by name. The result is false when
            // it cannot be found or invoked.
            Method refreshMethod = gatt.getClass().getMethod("refresh");
            if (refreshMethod != null) {
                return (Boolean) refreshMethod.invoke(gatt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void saveDeviceAddress(BluetoothDevice device) {
        // A null device writes nothing and leaves any earlier saved address in place.
        if(device == null) {
            return;
        }
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(CONNECTED_DEVICE_ADDRESS, device.getAddress());
        editor.apply();
    }

    private String getSavedDeviceAddress() {
        // This returns null when nothing is saved, and getSavedDevice relies on that.
        return mSharedPrefs.getString(CONNECTED_DEVICE_ADDRESS, null);
    }

    private synchronized void purgeOperationsForBlacklistedDevice(BluetoothDevice device) {

        int purgedOperations = 0;

        for(BluetoothSerialOperation operation : mSerialQueue) {
            // Devices are compared by address, as elsewhere. Removing while iterating is allowed
            // here because the ConcurrentLinkedQueue iterator never throws
            // ConcurrentModificationException.
            if (operation.getDevice().equals(device)) {
                // Remove the operation from the queue and keep going
                mSerialQueue.remove(operation);
                ++purgedOperations;
            }
        }

        Log.w(TAG, String.format("Removed %d operations that are associated with blacklisted device %s",
                purgedOperations, device.getAddress()));

    }

    /**
     * Takes the next operation from the queue, starts a {@link BleTimeoutTask} for it
     * and executes it, connecting the GATT first if needed. The GATT callbacks call
     * this method again to move on to the next operation.
     */
    private synchronized void executeRunLoop() {

        // Safety check to make sure we have no active timeout task before beginning our execution
        if(mCurrentTimeoutAsyncTask != null) {
            // Every pass cancels the previous timer before starting a new one, so at most one
            // timer is live. A completing callback reaches this point and stops the timer of the
            // operation it finished.
            Log.v(TAG, "Canceling current running timeout AsyncTask");
            mCurrentTimeoutAsyncTask.cancel(true);
        }

        // Cover for when the queue has been cleared due to an error.
        if (mSerialQueue.size() == 0) {
            Log.v(TAG, "Serial queue empty, stopping execution");
            mCurrentOperation = null;
            return;
        }

        if (mStopAllOperations) {
            stopAllOperations();
            return;
        }

        // Take the next operation and start its timeout task
        Log.v(TAG, "Polling from front of serial queue");
        // mCurrentOperation becomes non-null here, which stops add() from starting a second loop
        // until the queue drains or is stopped.
        BluetoothSerialOperation currentOperation = mCurrentOperation = mSerialQueue.poll();
        // The timer waits on the thread pool, so it does not hold up the app's other AsyncTasks on
        // the shared serial executor, nor wait for them.
        // It starts before connectGatt, so the connection attempt counts against the operation's
        // timeout.
        mCurrentTimeoutAsyncTask = new BleTimeoutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentOperation);

        final BluetoothDevice bluetoothDevice = currentOperation.getDevice();

        // A new callback is built on every pass, but GATT events keep going to the callback passed
        // to connectGatt. Because of this, the handlers look up operations by device in the maps,
        // or take the operation in progress, instead of using currentOperation.
        final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
            @Override
            public synchronized void onConnectionStateChange(final BluetoothGatt gatt, final int status, int newState) {
                // Whenever the connection state has changed, we need to start by checking the status code.
                if (status == BluetoothGatt.GATT_SUCCESS) {

                    if (newState == BluetoothProfile.STATE_CONNECTED) {

                        Log.w(TAG, String.format("Connected to device.\nMAC address:%s\nDevice name: %s.",
                                bluetoothDevice.getAddress(), (bluetoothDevice.getName() != null ?
                                        bluetoothDevice.getName() : "<unnamed>")));

                        // The GATT is recorded only on a successful connect. From here
                        // isDeviceConnected is true, and later operations for this device skip
                        // connectGatt.
                        mConnectedGatts.put(bluetoothDevice, gatt);
                        if(mBlacklistedDevices.contains(bluetoothDevice)) {
                            mBlacklistedDevices.remove(bluetoothDevice);
                        }
                        mLastKnownDevice = bluetoothDevice;
                        // Any time we connect to new devices, we need to update this device address
                        gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                        saveDeviceAddress(bluetoothDevice);

                        BluetoothSerialOperation lastConnectOperation = mLastKnownDeviceConnectOperation.get(bluetoothDevice);
                        if(lastConnectOperation != null) {
                            // onConnect goes to the newest connect operation for this device, even
                            // if another one started the connection.
                            lastConnectOperation.onConnect();
                        }

                        // Now that this device has been added to our connect hashmap, we can go ahead and discover services
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        // discoverServices runs on the main thread, not on the thread delivering
                        // this callback.
                        mainHandler.post(() -> {
                            boolean res = gatt.discoverServices();
                            Log.w(TAG, "discoverServices() started: " + res);
                        });

                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                        // As soon as we get a disconnect, we should clear the connected Gatts hashmap
                        mConnectedGatts.remove(bluetoothDevice);

                        // The disconnect is reported to the newest operation of any type for the
                        // device.
                        BluetoothSerialOperation lastOperationForDevice = mLastKnownDeviceOperation.get(bluetoothDevice);

                        // Stop all operations, including our RunLoop. This will cancel the current asynctask, because we
                        // want a fresh timeout delay whenever we try to reconnect and resume queued operations
                        stopAllOperations();

                        if(lastOperationForDevice != null) {
                            lastOperationForDevice.onDisconnect(status);
                        }

                        // Send a broadcast so if needed, clients can update their view to reflect that
                        // we are no longer connected to a device
                        mApplicationContext.sendBroadcast(new Intent()
                                .setAction(DEVICE_DISCONNECTED_BROADCAST));

                        refreshDeviceCache(gatt);
                        gatt.close();
                        // The queue was cleared by stopAllOperations above. Unless something was
                        // added since then, this pass only clears mCurrentOperation, and work
                        // resumes on the next add().
                        executeRunLoop();

                    }
                } else {

                    if(status == 133) {
                        Log.e(TAG, "Received BLE status 133 aka GATT_ERROR!!! This means the connection request either timed out, was rejected by the device or the device is not in the immediate vicinity");
                    } else if(status == 22) {
                        Log.e(TAG, "Received BLE status 22 which indicates there is likely an issue with current bond. The user either unbonded from Settings, or the bond was invalidated somehow");
                    } else if (status == 19) {
                        Log.e(TAG, "Received BLE status 19, device likely initiated a disconnect from Android");
                    } else if (status == 8) {
                        Log.e(TAG, "Received BLE status 8, device likely went out of Bluetooth range");
                    }
                    else {
                        Log.e(TAG, String.format(Locale.ENGLISH, "onConnectionStateChange gave a status code that is not GATT_SUCCESS: %d, device address: %s",
                                status, bluetoothDevice.getAddress()));
                    }

                    // No matter what the status is, add this device to a blacklist which is cleared once it
                    // connects successfully again, then close the current GATT
                    Log.w(TAG, "Blacklisting " + bluetoothDevice.getAddress());
                    mBlacklistedDevices.add(bluetoothDevice);
                    mConnectedGatts.remove(bluetoothDevice);
                    refreshDeviceCache(gatt);
                    gatt.close();
                    // Let broadcast receivers know that we're no longer connected, then clear out the operations
                    // that are associated with the current connected device
                    mApplicationContext.sendBroadcast(new Intent().setAction(DEVICE_DISCONNECTED_BROADCAST));
                    purgeOperationsForBlacklistedDevice(bluetoothDevice);
                    // The loop moves on to operations queued for other devices. It also stops this
                    // operation's timer, which would otherwise report this failure again.
                    executeRunLoop();
                    BluetoothSerialOperation lastOperationForDevice = mLastKnownDeviceOperation.get(bluetoothDevice);
                    if (lastOperationForDevice != null) {
                        lastOperationForDevice.onDisconnect(status);
                    }

                }
            }

            @Override
            public synchronized void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorRead(gatt, descriptor, status);

                // The status is not passed on. The handler is called and the loop advances
                // whatever the status. The same holds for the other read and write callbacks
                // below.
                BluetoothSerialOperation descriptorOp = mCurrentOperation;
                if(descriptorOp != null) {
                    descriptorOp.onDescriptorRead(descriptor);
                }

                executeRunLoop();
            }

            @Override
            public synchronized void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                Log.v(TAG, "Descriptor " + descriptor.getUuid() + " written to device");

                BluetoothSerialOperation descriptorOp = mCurrentOperation;
                if(descriptorOp != null) {
                    descriptorOp.onDescriptorWrite(descriptor);
                }

                executeRunLoop();
            }

            @Override
            public synchronized void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);

                BluetoothSerialOperation characteristicOp = mCurrentOperation;
                if(characteristicOp != null) {
                    characteristicOp.onCharacteristicRead(characteristic);
                }

                // We can pretty much just continue with our run loop whenever something happens
                executeRunLoop();
            }

            @Override
            public synchronized void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                Log.v(TAG, "Characteristic " + characteristic.getUuid() + " written to device");

                BluetoothSerialOperation characteristicOp = mCurrentOperation;
                if(characteristicOp != null) {
                    characteristicOp.onCharacteristicWrite(characteristic);
                }

                // Simulate the same kind of action as READ CHARACTERISTIC
                executeRunLoop();
            }

            @Override
            public synchronized void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                Log.d(TAG, "Services discovered, status: " + status);
                // Get the most recent connect operation for this device, or the read or write that
                // triggered connectGatt, and execute it
                BluetoothSerialOperation lastConnectOperation = currentOperation.isConnectOperation()
                        ? mLastKnownDeviceConnectOperation.get(gatt.getDevice()) : currentOperation;
                if (lastConnectOperation != null) {
                    if (lastConnectOperation.getOperationType() == BluetoothSerialOperation.BluetoothOperationType.SIMPLE_CONNECT) {
                        // Connect operation: report the discovered services
                        lastConnectOperation.onServicesDiscovered(gatt);
                    } else {
                        lastConnectOperation.executeOperation(gatt, this);
                        // Its own result callback moves the loop on.
                        return;
                    }
                }
                // Service discovery ends a connect pass. The loop moves on and cancels the timer
                // started for the operation that triggered connectGatt.
                executeRunLoop();
            }

            /**
             * Callback triggered as a result of a remote characteristic notification.
             * @param gatt GATT client the characteristic is associated with.
             * @param characteristic Characteristic that has been updated as a result of a remote notification event.
             */
            @Override
            public synchronized void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                // Pass the change to the last operation enqueued for this device
                BluetoothSerialOperation lastOperationForDevice = mLastKnownDeviceOperation.get(gatt.getDevice());
                if(lastOperationForDevice != null) {
                    lastOperationForDevice.onCharacteristicChange(characteristic);
                }
            }
        };

        if (isDeviceConnected(bluetoothDevice) && !currentOperation.isConnectOperation()) {
            // Immediately execute if we're already connected to the device
            Log.v(TAG, "Known device, execute operation directly");
            currentOperation.executeOperation(mConnectedGatts.get(bluetoothDevice), gattCallback);

        // Already connected, so a connect operation is skipped
        } else if (isDeviceConnected(bluetoothDevice) && currentOperation.isConnectOperation()) {
            // A connect operation for a device that is already connected is skipped by recursing.
            // Each consecutive skipped connect adds one stack level, and the recursive call
            // cancels the timer started above.
            executeRunLoop();
        } else {
            Log.d(TAG, "New device, connect Gatt first");
            // autoConnect is false, so this is a direct connection attempt bounded by the
            // operation's timeout.
            bluetoothDevice.connectGatt(mApplicationContext, false, gattCallback);
        }

    }

    private void broadcastBleTaskTimeout() {
        Intent intent = new Intent()
                .setAction(DISPATCHER_TASK_TIMEOUT_BROADCAST);
        // Only receivers registered for DISPATCHER_TASK_TIMEOUT_BROADCAST get this.
        mApplicationContext.sendBroadcast(intent);
    }

    // -----------------------------------
    //       ASYNC TASK Internal Class
    // -----------------------------------

    /**
     * Timeout task for the current operation, cancelled when the
     * run loop moves on to the next operation
     */
    private class BleTimeoutTask extends AsyncTask<BluetoothSerialOperation, Void, Void> {
        @Override
        protected synchronized Void doInBackground(BluetoothSerialOperation... bluetoothSerialOperations) {
            try {
                // The task waits on its own monitor for getTimeout() milliseconds, and a timeout
                // of 0 waits until the task is cancelled. cancel(true) interrupts this thread, so
                // the wait ends early and isCancelled() below returns true. A negative timeout
                // makes wait throw IllegalArgumentException, which is not caught here.
                wait(bluetoothSerialOperations[0].getTimeout());
            } catch (InterruptedException ignored) {
                Log.v(TAG, "Caught InterruptedException");
            }
            if (isCancelled()) {
                Log.v(TAG, "isCancelled() called, ending timeout AsyncTask...");
                return null;
            }
            BluetoothDevice device = bluetoothSerialOperations[0].getDevice();
            // Treat the timeout as a disconnect: blacklist the device, notify its last
            // operation and close its gatt connection if we have one
            mBlacklistedDevices.add(device);
            // Get the last operation enqueued for this device
            BluetoothSerialOperation lastOperationForDevice = mLastKnownDeviceOperation.get(device);
            // And now notify
            if(lastOperationForDevice != null) {
                // A null status tells the operation this disconnect came from a timeout rather
                // than from a GATT status.
                lastOperationForDevice.onDisconnect(null);
            }
            // Close the gatt connection if one exists, and perform some
            // last-minute cleanup
            BluetoothGatt gatt = mConnectedGatts.get(device);
            if (gatt != null) {
                refreshDeviceCache(gatt);
                gatt.close();
                mConnectedGatts.remove(device);
            }
            purgeOperationsForBlacklistedDevice(device);
            broadcastBleTaskTimeout();
            // executeRunLoop cancels mCurrentTimeoutAsyncTask, which is still this task. Its
            // result therefore goes to onCancelled rather than onPostExecute. This call runs on
            // the background thread, not the main thread.
            executeRunLoop();
            return null;
        }

        @Override
        protected synchronized void onCancelled() {
            super.onCancelled();
            // Wakes any thread still waiting on this task's monitor. The cancelled wait itself
            // ends through the interrupt from cancel(true).
            this.notify();
        }
    }

}
