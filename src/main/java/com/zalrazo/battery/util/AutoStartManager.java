/*
 * Finds non-system apps that receive the boot-completed broadcast, merges their receivers per
 * package, and turns those receivers on or off through a root shell. collectAutoStartInfos queries
 * the receivers, including disabled ones, and builds one AutoStartAppInfo per package.
 * groupAutoStartApps splits these into OPEN and CLOSE lists by the enabled state of each app's
 * stored receiver. countOpenAutoStart runs that grouping off the main thread and emits the OPEN
 * size. disableAutoStart and enableAutoStart build pm commands from the recorded receiver list and
 * report the state they read back afterwards.
 */
package com.zalrazo.battery.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.Log;

import io.reactivex.Flowable;

import com.zalrazo.battery.model.AutoStartAppInfo;
import com.zalrazo.battery.net.SchedulerConfig;
import com.zalrazo.battery.net.SchedulerPlugins;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AutoStartManager {
    private static final String TAG = "AutoStartManager";
    /* Context */
    private Context context;
    private PackageManager packageManager;

    public AutoStartManager(Context context){
        this.context = context;
        packageManager = this.context.getPackageManager();
    }

    /**
     * Emits the OPEN count once and then completes. If grouping throws, the exception is swallowed
     * and the Flowable neither emits nor completes. Work runs on the io scheduler, and results
     * arrive on the scheduler that SchedulerPlugins.onScheduler returns.
     */
    public Flowable<Integer> countOpenAutoStart() {
        return Flowable
                .<Integer>create(emitter -> {
                    try {
                        Map<String, List<AutoStartAppInfo>> resultMap = groupAutoStartApps();
                        List<AutoStartAppInfo> autoStartAppInfos = resultMap.get("OPEN");
                        // total count
                        Integer count = autoStartAppInfos.size();
                        emitter.onNext(count);
                        emitter.onComplete();

                    } catch (Exception e) {
                    }
                }, io.reactivex.BackpressureStrategy.ERROR)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(SchedulerPlugins.onScheduler(SchedulerConfig.SCHEDULER));

    }

    public Map<String, List<AutoStartAppInfo>> groupAutoStartApps(){

        Map<String, List<AutoStartAppInfo>> resultMap = new HashMap<>();

        List<AutoStartAppInfo> autoStartEnables = new ArrayList<>();
        List<AutoStartAppInfo> autoStartDisanbles = new ArrayList<>();

        Collection<AutoStartAppInfo> autoStartAppInfos = collectAutoStartInfos();

        for (AutoStartAppInfo autoStartAppInfo : autoStartAppInfos){
            try{

                autoStartAppInfo.setAppSize(1111f);

            }catch (Exception e){
                e.printStackTrace();
            }

            // Only the receiver kept in resolveInfo is checked. For a package with several
            // receivers this is the last one collectAutoStartInfos saw, so the other receivers'
            // states do not decide which list the app lands in.
            if(!isComponentEnabled(autoStartAppInfo.getResolveInfo())) {
                autoStartAppInfo.setAutoStart(false);
                autoStartDisanbles.add(autoStartAppInfo);

            }else{
                autoStartAppInfo.setAutoStart(true);
                autoStartEnables.add(autoStartAppInfo);

            }
        }

        // Both keys are always present, possibly with empty lists, so countOpenAutoStart can read
        // OPEN without a null check.
        resultMap.put("OPEN", autoStartEnables);
        resultMap.put("CLOSE", autoStartDisanbles);

        return resultMap;
    }

    private List<ResolveInfo> queryBootReceivers(){
        Intent intent = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // GET_DISABLED_COMPONENTS makes receivers that are already turned off appear too, so
        // disabled apps still show up and can be turned back on.
        return context.getPackageManager().queryBroadcastReceivers(intent, PackageManager.GET_DISABLED_COMPONENTS);
    }

    public Collection<AutoStartAppInfo> collectAutoStartInfos() {
        // skip system apps and the listed packages

        List<ResolveInfo> resolveInfos = com.annimon.stream.Stream
                .of(queryBootReceivers())
                .filter(resolveInfo -> (resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM &&
                        (resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 1 )

                .filter(resolveInfo -> !resolveInfo.activityInfo.applicationInfo.packageName
                        .equals("com.welsalor.battery"))

                .filter(resolveInfo -> !resolveInfo.activityInfo.applicationInfo.packageName
                        .equals("com.kingouser.com"))

                .collect(com.annimon.stream.Collectors.toList());

        // With no matching receivers an empty list is returned. Past this check index 0 exists,
        // and the first entry seeds the map before the loop handles the rest.
        if (resolveInfos.size() == 0) {
            return new ArrayList<>();
        }

        // group the receivers by package
        Map<String, AutoStartAppInfo> map = new HashMap<>();

        String packageName = resolveInfos.get(0).activityInfo.packageName;
        String recevierComp = resolveInfos.get(0).activityInfo.packageName + "/"
                +  resolveInfos.get(0).activityInfo.name;

        String appName = resolveInfos.get(0).activityInfo.applicationInfo
                .loadLabel(packageManager).toString();
        Drawable drawable = resolveInfos.get(0).activityInfo.applicationInfo
                .loadIcon(packageManager);

        AutoStartAppInfo autoStartAppInfo = new AutoStartAppInfo();
        autoStartAppInfo.setIcon(drawable);
        autoStartAppInfo.setAppName(appName);
        autoStartAppInfo.setRecevierComp(recevierComp);
        autoStartAppInfo.setResolveInfo(resolveInfos.get(0));
        autoStartAppInfo.setPackageName(packageName);
        map.put(packageName, autoStartAppInfo);

        for(int i=1; i<resolveInfos.size(); i++) {

            ResolveInfo resolveInfo = resolveInfos.get(i);

            String receviePackageName = resolveInfo.activityInfo.packageName;
            String receviceClassName = resolveInfo.activityInfo.name;
            Drawable receviceIcon = resolveInfo.activityInfo.applicationInfo
                    .loadIcon(packageManager);
            String receviceAppName = resolveInfo.activityInfo.applicationInfo
                    .loadLabel(packageManager).toString();

            // A package seen before gets this receiver appended to its component string after a
            // ';' separator, and its stored ResolveInfo is replaced by this one. For example,
            // receivers A and B of com.x give "com.x/A;com.x/B". Icon and label are still loaded
            // for repeats but are used only for new packages.
            if(map.keySet().contains(receviePackageName)){
                AutoStartAppInfo autoStartAppeInfoExist = map.get(receviePackageName);
                String recevierCompExist = autoStartAppeInfoExist.getRecevierComp();
                recevierCompExist += ";" + receviePackageName + "/" + receviceClassName;
                autoStartAppeInfoExist.setRecevierComp(recevierCompExist);
                autoStartAppeInfoExist.setResolveInfo(resolveInfo);

            }else{
                AutoStartAppInfo appeInfo = new AutoStartAppInfo();
                appeInfo.setPackageName(receviePackageName);
                appeInfo.setAppName(receviceAppName);
                appeInfo.setIcon(receviceIcon);
                appeInfo.setRecevierComp(receviePackageName + "/" + receviceClassName);
                appeInfo.setResolveInfo(resolveInfo);

                map.put(receviePackageName, appeInfo);
            }
        }

        // The values come from a HashMap, so their order does not follow the query order.
        return map.values();
    }

    /**
     * Only COMPONENT_ENABLED_STATE_DISABLED counts as off; the default state and every other
     * setting, including disabled-by-user, are treated as on.
     */
    private boolean isComponentEnabled(ResolveInfo receiver) {
        ComponentName componentName = new ComponentName(
                receiver.activityInfo.packageName,
                receiver.activityInfo.name
        );

        PackageManager packageManager = context.getPackageManager();
        boolean enabled = packageManager.getComponentEnabledSetting(componentName)
                != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        if(enabled){
            Log.d(TAG,"enable");
        }else{
            Log.d(TAG,"disable");
        }

        return enabled;
    }


    public boolean disableAutoStart(AutoStartAppInfo autoStartAppInfo){
        StringBuilder command = new StringBuilder();
        // The component string is split back into one package/class entry per receiver. Each entry
        // becomes a pm disable command, and all of them are joined into one ';'-separated shell
        // line.
        String[] recevivers = autoStartAppInfo.getRecevierComp().split(";");
        for(String receiver : recevivers) {
            // Wrapping each $ in double quotes stops the shell from reading an inner class name as
            // a variable, so com.x/.Boot$R becomes com.x/.Boot"$"R.
            receiver = receiver.replace("$", "\"" + "$" + "\"" );
            command.append("pm disable ")
                    .append(receiver)
                    .append(";");
        }

        // Both disableAutoStart and enableAutoStart wait for the command, so the state read after
        // it is the new one.
        runRootCommandSync(command.toString());
        // The result reflects only the stored receiver: it is true when that receiver now reads as
        // disabled.
        return !isComponentEnabled(autoStartAppInfo.getResolveInfo());
    }

    public boolean enableAutoStart(AutoStartAppInfo autoStartAppInfo){
        StringBuilder command = new StringBuilder();
        String[] recevivers = autoStartAppInfo.getRecevierComp().split(";");
        for(String receiver : recevivers) {
            receiver = receiver.replace("$", "\"" + "$" + "\"" );
            command.append("pm enable ")
                    .append(receiver)
                    .append(";");
        }

        runRootCommandSync(command.toString());
        // True when the stored receiver now reads as enabled.
        return isComponentEnabled(autoStartAppInfo.getResolveInfo());
    }

    private void runRootCommandSync(String command){
        RootShell.runCommand(command, true, true, 0);
    }
}
