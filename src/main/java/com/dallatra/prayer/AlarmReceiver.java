package com.dallatra.prayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Single alarm sink. Types:
 *  PRE – pre-prayer reminder
 *  PRAYER – adhan (starts AudioService, then re-schedules)
 *  TESTALARM – the diagnostic test alarm (records timestamp, plays audio)
 *  IQ – iqama reminder
 *  AZKAR – azkar reminder
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        // After expiry the receiver does nothing.
        if (TestExpiry.expired(ctx)) return;
        String a = intent.getAction();

        // The update check rides on the prayer and pre-prayer alarms.
        // It runs off the main thread with goAsync() so the receiver
        // stays alive until the check finishes.
        if ("PRAYER".equals(a) || "PRE".equals(a)) {
            final PendingResult pr = goAsync();
            final Context app = ctx.getApplicationContext();
            new Thread(() -> {
                try { Updater.backgroundCheck(app); } finally { pr.finish(); }
            }).start();
        }

        if ("PRAYER".equals(a)) {
            int i = intent.getIntExtra("i", 0);
            // Diagnostic trail: when the receiver fired and whether
            // audio actually launched.
            long nowAdhanAt = System.currentTimeMillis();
            // Lateness in seconds against the intended time carried in
            // "at"; -1 when the alarm has no such extra.
            long intendedAt = intent.getLongExtra("at", 0);
            Prefs.put(ctx,"lastFireAt",String.valueOf(nowAdhanAt));
            Prefs.put(ctx,"lastFireLateS",intendedAt>0
                ?(int)((nowAdhanAt-intendedAt)/1000):-1);
            Prefs.put(ctx,"lastFireI",i);
            // A real adhan fired, so any earlier missed-adhan mark is cleared.
            Prefs.put(ctx,"missedAt","");
            String name = Scheduler.name(ctx,i);
            String t = String.format(Lang.t(ctx,"Now is the time for the adhan of %s","الآن موعد أذان %s"),name);
            if(i==1) t=name; // sunrise
            // Sunrise never plays the adhan; other prayers follow their sound setting.
            boolean audible = i != 1 && Prefs.b(ctx,"sound"+i,true);
            boolean audioStarted = false;
            if (audible) {
                // The title is passed so the service's notification names the prayer.
                Intent svc = new Intent("ADHAN").putExtra("title", t).putExtra("prayer", i);
                try { AudioService.start(ctx, svc); audioStarted=true; Prefs.put(ctx,"lastFail",""); }
                catch (Exception e) { Prefs.put(ctx,"lastFail",nowAdhanAt+"|"+e.getClass().getSimpleName()); }
            }
            // No audio playing: post the fallback notice if audio failed,
            // or the quiet notice for a muted prayer.
            if (!audible || !audioStarted) {
                Notifs.post(ctx,audible?"adhan_fallback":"adhan_silent",100+i,t,City.current(ctx).label(Prefs.ar(ctx)));
            }
            Scheduler.scheduleAll(ctx);
        } else if ("TESTALARM".equals(a)) {
            // Diagnostic: only the receiver sees the exact delivery time.
            long firedAt = System.currentTimeMillis();
            long intendedAt = intent.getLongExtra("at", 0);
            Prefs.put(ctx,"testFireAt",String.valueOf(firedAt));
            Prefs.put(ctx,"testLateS",intendedAt>0?(int)((firedAt-intendedAt)/1000):-1);
            String t = Lang.t(ctx,"Adhan alarm test","اختبار تنبيه الأذان");
            // A failed start records why; a successful one clears the old failure.
            try {
                AudioService.start(ctx, new Intent("ADHAN").putExtra("title", t));
                Prefs.put(ctx,"testFail",""); // cleared only on a real start
            }
            catch (Exception e) {
                Prefs.put(ctx,"testFail",e.getClass().getSimpleName());
                Notifs.post(ctx,"adhan_alert",399,t,
                    Lang.t(ctx,"Audio could not start from the alarm","تعذر بدء الصوت من المنبه"));
            }
        } else if ("PRE".equals(a)) {
            int i = intent.getIntExtra("i", 0);
            int min = Prefs.i(ctx, "pre" + i, -1);
            if (min < 0) min = Prefs.i(ctx,"preMin",0); // fallback to the shared setting
            boolean ar = Prefs.ar(ctx);
            // The pre-prayer reminder uses the popup channel when banners are on.
            String ch = Prefs.b(ctx,"remBanner",true) ? "azkar_popup" : "pre_prayer";
            String body = Lang.code(ctx).equals("ar")
                ? Scheduler.name(ctx,i)+" بعد "+Lang.minutes(ctx,min)
                : String.format(Lang.t(ctx,"%s in %s minutes","%s بعد %s دقيقة"), Scheduler.name(ctx,i), String.valueOf(min));
            Notifs.post(ctx, ch, 300+i,
                body, City.current(ctx).label(ar));
            Scheduler.scheduleAll(ctx);
        } else if ("IQ".equals(a)) {
            int i = intent.getIntExtra("i",0), k = intent.getIntExtra("k",0);
            int iqD=Prefs.i(ctx,"iqD"+i,0), iqL=Prefs.i(ctx,"iqL"+i,5);
            // Only notify while the iqama reminder is enabled for this prayer.
            if(iqD>0){
                String t = k==0
                    ? (Lang.code(ctx).equals("ar") ? "الإقامة لصلاة "+Scheduler.name(ctx,i)+" بعد "+Lang.minutes(ctx,iqL) : String.format(Lang.t(ctx,"Iqama of %s in %s minutes","الإقامة لصلاة %s بعد %s دقيقة"),Scheduler.name(ctx,i),String.valueOf(iqL)))
                    : String.format(Lang.t(ctx,"Iqama of %s now","الإقامة لصلاة %s الآن"),Scheduler.name(ctx,i));
                String ch=Prefs.b(ctx,"remBanner",true)?"azkar_popup":"pre_prayer";
                Notifs.post(ctx,ch,400+i*2+k,t,City.current(ctx).label(Prefs.ar(ctx)));
            }
            Scheduler.scheduleAll(ctx);
        } else if ("AZKAR".equals(a)) {
            // Two sources of reminders:
            //  - the user's own texts (myAzkar, chosen via azkarSrc:
            //    1 = always, 2 = half the time at random)
            //  - the built-in collection, filtered by azkarSel
            //    (comma-separated zikr ids); when empty, ids 1, 27 and 28.
            String customRaw = Prefs.s(ctx,"myAzkar","");
            List<String> custom = new ArrayList<>();
            for (String s : customRaw.split("\u0001")) if (!s.trim().isEmpty()) custom.add(s.trim());
            int src = Prefs.i(ctx,"azkarSrc",0);
            Random rr = new Random();
            if (!custom.isEmpty() && (src==1 || (src==2 && rr.nextBoolean()))) {
                String text = custom.get(rr.nextInt(custom.size()));
                String shownTitle = Lang.t(ctx,"My azkar","أذكاري");
                if(Prefs.b(ctx,"azkarVoice",false)){
                    try{AudioService.start(ctx,new Intent("SPEAK").putExtra("title",shownTitle).putExtra("text",text));}catch(Exception ignored){}
                }
                String ch=Prefs.b(ctx,"azkarPopup",true)?"azkar_popup":"azkar";
                Notifs.post(ctx,ch,200,shownTitle,text);
                Scheduler.scheduleAzkar(ctx);
                return;
            }
            String csSel = Prefs.s(ctx,"azkarSel","");
            List<Zikr> all = Zikr.all(ctx);
            List<Zikr> pool = new ArrayList<>();
            for (Zikr z : all) if (!z.items.isEmpty() && (csSel.isEmpty() ? (z.id==1||z.id==27||z.id==28) : ("," + csSel + ",").contains("," + z.id + ","))) pool.add(z);
            if (pool.isEmpty()) for (Zikr z : all) if (!z.items.isEmpty()) pool.add(z); // nothing matched: use every non-empty zikr
            if (!pool.isEmpty()) {
                Random r = new Random();
                Zikr z = pool.get(r.nextInt(pool.size()));
                String[] item = z.items.get(r.nextInt(z.items.size()));
                boolean ar = Prefs.ar(ctx);
                String body = ar ? item[0] : (item[1].isEmpty() ? item[0] : item[1]);
                if(Prefs.b(ctx,"azkarVoice",false)){
                    try{AudioService.start(ctx,new Intent("SPEAK").putExtra("title",z.title(ar)).putExtra("text",item[0]));}catch(Exception ignored){}
                }
                String ch = Prefs.b(ctx,"azkarPopup",true)?"azkar_popup":"azkar";
                Notifs.post(ctx, ch, 200, z.title(ar), body);
            }
            Scheduler.scheduleAzkar(ctx);
        } else {
            Scheduler.scheduleAll(ctx); // safety fallback
        }
    }
}
