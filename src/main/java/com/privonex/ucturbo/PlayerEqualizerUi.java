/*
 * Builds and shows an equalizer dialog for the player's current audio session, with device
 * equalizer bands and a PRE gain as vertical sliders, bass and virtualizer ring knobs, a preset
 * menu, a reset action and a switch that hands effects over to an installed sound-effects panel.
 * show attaches the effects, then builds the columns through band and the knobs through knob.
 * Every callback first checks the `current` supplier, so a dialog left open after the player or
 * session changes does nothing. Slider progress counts tenths of a dB above the column's low end.
 * Reset and a successful return from the installed panel dismiss the dialog and call show again,
 * which rebuilds it from fresh effect state.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.audiofx.Equalizer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

final class PlayerEqualizerUi {
    static void show(PlayerActivity a) {
        if (a.player == null) return;
        ExoPlayer player = a.player;
        int session = player.getAudioSessionId();
        // The returned equalizer may be null or may lack control of the session; available() is
        // checked before each use rather than assuming it works.
        Equalizer eq = PlayerAudioEffects.attach(player, session);
        PlayerOptionalEffects oe = PlayerActivity.optionalEffects;
        oe.bind(player, session);
        // True only while the activity still holds this same player, its session id is unchanged
        // and the effect state agrees; every listener below returns early when it is false.
        BooleanSupplier current = () -> a.player == player && player.getAudioSessionId() == session && oe.state.current(player, session);
        LinearLayout root = new LinearLayout(a); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(a.dp(12), a.dp(8), a.dp(12), a.dp(8));
        // The switch stays usable when external mode is already on, so it can be turned off, even
        // if the panel is no longer available.
        Switch external = new Switch(a); external.setText("Use installed sound-effects panel, if available"); external.setTextSize(14); external.setTextColor(PopupGlass.text(a)); external.setMinHeight(a.dp(48)); external.setChecked(oe.state.external); boolean systemAvailable = PlayerSystemEffects.available(a, session, a.privateSource); external.setEnabled(oe.state.external || systemAvailable); root.addView(external);
        // The status text is picked in order: external mode first, then private playback, then
        // whether the panel is available.
        TextView inAppStatus = a.tv(oe.state.external ? "In-app effects off. Installed panel state is not read here." : a.privateSource ? "External panel disabled for private playback." : systemAvailable ? "Session only. Gains can distort sound. Keep headphone volume low." : "Installed panel: Not available. In-app effects are independent.", 14, PopupGlass.muted(a)); root.addView(inAppStatus);
        LinearLayout body = new LinearLayout(a); body.setOrientation(LinearLayout.VERTICAL); root.addView(body);
        // If reading the band count or range throws, bands stays 0, so no band sliders are built,
        // and range stays {0,0}.
        boolean eqOk = available(eq); short bands = 0; short[] range = {0,0}; if (eqOk) try { bands = eq.getNumberOfBands(); range = eq.getBandLevelRange(); } catch (RuntimeException ignored) {}
        HorizontalScrollView bandsScrollView = new HorizontalScrollView(a); bandsScrollView.setHorizontalScrollBarEnabled(false); LinearLayout bandsRow = new LinearLayout(a); bandsRow.setPadding(0, a.dp(8), 0, a.dp(8)); bandsScrollView.addView(bandsRow); body.addView(bandsScrollView); ArrayList<Runnable> refresh = new ArrayList<>(); Button button;
        // The channel count is 0 when the format is unknown or reading it throws; the same count
        // goes to the PRE probe and to every later PRE call.
        int channels = 0; try { Format format = player.getAudioFormat(); channels = format != null ? format.channelCount : 0; } catch (RuntimeException ignored) {}
        // pi starts the PRE slider at the preamp's reported gain, or at 0 if there is no preamp or
        // reading it throws.
        PlayerOptionalEffects.Result pre = oe.probePre(player, session, channels); float pi = 0; try { if (oe.preamp != null) pi = ((PlayerOptionalEffects.Preamp) oe.preamp).gain(); } catch (RuntimeException ignored) {}
        // PRE spans -12 to +6 dB, so its slider max is 180. Dragging keeps the current on/off
        // state by passing preEnabled(oe); returning null makes the column snap back to its last
        // value, which happens while Audio boost is nonzero or the change fails.
        final int outputChannels = channels; BandColumn preColumn = band(a, bandsRow, "PRE", pi, -12, 6, pre.ok, v -> { if (!current.getAsBoolean()) return null; if (a.boostDb != 0) { inAppStatus.setText("Turn Audio boost off before changing PRE"); return null; } PlayerOptionalEffects.Result r = oe.preGain(player, session, outputChannels, v, preEnabled(oe)); inAppStatus.setText(r.detail); try { return r.ok ? ((PlayerOptionalEffects.Preamp) oe.preamp).gain() : null; } catch (RuntimeException e) { return null; } }, pre.detail);
        // Tapping the label reapplies the last accepted PRE gain with an explicit enabled flag,
        // because a stored gain alone does not turn PRE on; in external mode the tap is ignored.
        preColumn.label.setText(pre.ok ? "PRE\n"+(preEnabled(oe)?"On":"Off") : "PRE\nN/A"); preColumn.label.setEnabled(pre.ok); preColumn.label.setOnClickListener(v0 -> { if (!current.getAsBoolean() || oe.state.external) return; RabexFooter.builder(a, R.style.RabexPlayerDialog).setTitle("PRE gain").setMessage("Stored gain does not activate PRE. Enable explicitly at low volume. PRE cannot be combined with Audio boost.").setPositiveButton("Enable", (d, w) -> { if (!current.getAsBoolean()) return; if (a.boostDb != 0) { inAppStatus.setText("Turn Audio boost off before enabling PRE"); return; } inAppStatus.setText(oe.preGain(player, session, outputChannels, preColumn.last, true).detail); preColumn.label.setText("PRE\n"+(preEnabled(oe)?"On":"Off")); }).setNeutralButton("Off", (d, w) -> { if (!current.getAsBoolean()) return; PlayerOptionalEffects.Result r = oe.preGain(player, session, outputChannels, preColumn.last, false); inAppStatus.setText(r.detail); preColumn.label.setText("PRE\n"+(preEnabled(oe)?"On":"Off")); }).setNegativeButton("Cancel", null).show(); });
        // Center frequencies come in milliHertz, band levels in millibels.
        for (short i = 0; i < bands; i++) { try { float hz = eq.getCenterFreq(i) / 1000f; float db = eq.getBandLevel(i) / 100f; String label = hz >= 1000 ? String.format(Locale.US, "%.1fk Hz", hz / 1000f) : String.format(Locale.US, "%.0f Hz", hz); float lo = range[0] / 100f, hi = range[1] / 100f; short band = i; Equalizer equalizer = eq; BandColumn[] ref = new BandColumn[1]; ref[0] = band(a, bandsRow, label, db, lo, hi, true, v -> { if (!current.getAsBoolean() || oe.state.external || !available(equalizer)) return null; try { equalizer.setBandLevel(band, (short)Math.round(v*100)); return equalizer.getBandLevel(band)/100f; } catch (RuntimeException e) { inAppStatus.setText("Band is no longer available"); return null; } }, ""); refresh.add(() -> { try { ref[0].set(equalizer.getBandLevel(band)/100f); } catch (RuntimeException ignored) {} }); } catch (RuntimeException e) { inAppStatus.setText("Some equalizer bands are not available"); } }
        // The missing-bands note appears only when no band count could be read.
        body.addView(a.tv("Gains in dB. Tap PRE label or Preset to enable. Swipe for more bands.", 14, PopupGlass.muted(a))); if (bands <= 0) body.addView(a.tv("Device bands: Not available for this session", 14, PopupGlass.muted(a)));
        // Bass and virtualizer are probed once here; each probe result decides whether its knob is
        // enabled and what its caption says.
        LinearLayout knobs = new LinearLayout(a); knobs.setGravity(Gravity.CENTER); body.addView(knobs); PlayerOptionalEffects.Result bass = oe.probeBass(player, session), vir = oe.probeVirtualizer(player, session);
        // Strength values run 0 to 1000. The change callback refuses while Audio boost is nonzero,
        // and the Off action applies strength 0 with the effect disabled.
        knob(a, knobs, "Bass strength", bass, () -> oe.bass == null ? 0 : oe.bass.getRoundedStrength(), v -> a.boostDb != 0 ? PlayerOptionalEffects.fail("Turn Audio boost off before Bass") : oe.bass(player, session, v, true), current, inAppStatus, () -> oe.bass(player, session, 0, false), () -> oe.bass != null && oe.bass.getEnabled(), () -> oe.bass != null && oe.bass.getStrengthSupported());
        knob(a, knobs, "Virtualizer strength", vir, () -> oe.virtualizer == null ? 0 : oe.virtualizer.getRoundedStrength(), v -> a.boostDb != 0 ? PlayerOptionalEffects.fail("Turn Audio boost off before Virtualizer") : oe.virtualizer(player, session, v, true), current, inAppStatus, () -> oe.virtualizer(player, session, 0, false), () -> oe.virtualizer != null && oe.virtualizer.getEnabled(), () -> oe.virtualizer != null && oe.virtualizer.getStrengthSupported());
        // The menu puts two fixed entries before the device presets, so picking entry w uses
        // preset w-2. With 3 presets there are 5 entries, and entry 3 selects preset 1. A nonzero
        // setEnabled status is turned into an exception, and the refresh runnables then re-read
        // every band level into its slider.
        button = RabexFooter.action(a, "Preset / EQ " + (eqEnabled(eq)?"on":"off")); button.setTextSize(14); button.setMinHeight(a.dp(48)); button.setEnabled(eqOk); button.setOnClickListener(v0 -> { if (!current.getAsBoolean() || oe.state.external || !available(eq)) return; try { short presets = eq.getNumberOfPresets(); String[] names = new String[Math.max(0,presets)+2]; names[0]="Enable equalizer"; names[1]="Turn equalizer off"; for(short i=0;i<presets;i++) names[i+2]=eq.getPresetName(i); RabexFooter.builder(a, R.style.RabexPlayerDialog).setTitle("Equalizer / device preset").setItems(names,(d,w)->{ if(!current.getAsBoolean()||oe.state.external||!available(eq))return; try{ if(w<2){if(eq.setEnabled(w==0)!=0)throw new IllegalStateException();} else eq.usePreset((short)(w-2)); for(Runnable r:refresh)r.run(); button.setText("Preset / EQ "+(eqEnabled(eq)?"on":"off")); inAppStatus.setText(w>1?"Preset selected. EQ remains "+(eqEnabled(eq)?"on":"off")+".":"Equalizer "+(eqEnabled(eq)?"on":"off")); } catch(RuntimeException e){inAppStatus.setText("Equalizer state or preset is no longer available");} }).show(); } catch (RuntimeException e) { inAppStatus.setText("Device presets are not available"); } });

        // The scroll area is two thirds of the screen height, clamped to 120 to 560 dp. On a 2400
        // px screen at density 3 this gives 1600 px, which lies inside 360 to 1680.
        ScrollView scroll = new ScrollView(a); scroll.addView(root); FrameLayout content = new FrameLayout(a); int height = Math.min(a.dp(560), Math.max(a.dp(120), a.getResources().getDisplayMetrics().heightPixels * 2 / 3)); content.addView(scroll, new FrameLayout.LayoutParams(-1, height));
        // The Preset button is never placed in the layout; the dialog's negative button forwards
        // its clicks to it and copies its text through the TextWatcher. Listeners are set after
        // show() because getButton returns the buttons only then, and this keeps the dialog open
        // on click. Reset zeroes and disables the equalizer, then turns bass, virtualizer and PRE
        // off at 0, and reopens only if all of them succeed. switchBusy stops the change listener
        // from reacting when the switch is put back to match oe.state.external after a refused
        // handoff.
        AlertDialog dialog = RabexFooter.builder(a, R.style.RabexPlayerDialog).setTitle("Equalizer").setView(content).setPositiveButton("Done", null).setNegativeButton(button.getText(), null).setNeutralButton("Reset", null).create(); dialog.show(); Button managed = dialog.getButton(AlertDialog.BUTTON_NEGATIVE); managed.setEnabled(eqOk && !oe.state.external); managed.setOnClickListener(v -> button.performClick()); button.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){managed.setText(s);} public void afterTextChanged(Editable s){} }); dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> { if(!current.getAsBoolean()||oe.state.external)return; try{ if(available(eq)){for(short i=0;i<eq.getNumberOfBands();i++)eq.setBandLevel(i,(short)0); if(eq.setEnabled(false)!=0)throw new IllegalStateException(); for(Runnable r:refresh)r.run();} boolean ok=true; if(oe.bass!=null)ok&=oe.bass(player,session,0,false).ok; if(oe.virtualizer!=null)ok&=oe.virtualizer(player,session,0,false).ok; if(oe.preamp!=null)ok&=oe.preGain(player,session,outputChannels,0,false).ok; if(ok){dialog.dismiss(); show(a);} else inAppStatus.setText("Some optional effects could not reset; audio control may have changed"); } catch(RuntimeException e){inAppStatus.setText("Some effects could not reset");} }); boolean[] switchBusy={false}; external.setOnCheckedChangeListener((sw,checked)->{ if(switchBusy[0]||!current.getAsBoolean())return; ArrayList locals=new ArrayList<>(oe.localEffects()); if(eq!=null)locals.add(PlayerOptionalEffects.wrap(eq)); if(a.boost!=null)locals.add(PlayerOptionalEffects.wrap(a.boost)); EffectHandoff.Result r=checked?EffectHandoff.enter(oe.state,player,session,locals,new EffectHandoff.Panel(){public boolean available(){return PlayerSystemEffects.available(a,session,a.privateSource);}public void open(){String error=PlayerSystemEffects.launch(a,session,a.privateSource);if(!error.isEmpty())throw new IllegalStateException(error);}}):EffectHandoff.leave(oe.state,player,session,locals); inAppStatus.setText(r.detail); if(r.ok&&!checked)a.boostDb=0; if(external.isChecked()!=oe.state.external){switchBusy[0]=true;external.setChecked(oe.state.external);switchBusy[0]=false;return;} if(!oe.state.external&&r.ok){dialog.dismiss(); RabexFooter.builder(a, R.style.RabexPlayerDialog).setTitle("Installed effects are separate").setMessage("Turning this switch off only leaves in-app bypass. Disable effects in the installed panel before enabling in-app effects, to avoid stacking.").setPositiveButton("OK",(d,w)->show(a)).show(); return;} if(oe.state.external) setEnabled(body,false); managed.setEnabled(eqOk&&!oe.state.external); dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(!oe.state.external); }); if(oe.state.external) setEnabled(body,false); dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(!oe.state.external); managed.setEnabled(eqOk&&!oe.state.external);
    }

    /**
     * Returns the gain actually accepted in dB, or null to make the column revert to its last
     * value.
     */
    interface Gain { Float change(float value); }
    /**
     * Progress is (v - low) * 10, so with low -15 dB a gain of +3.0 gives progress 180; last keeps
     * the value a refused change snaps back to.
     */
    static final class BandColumn { SeekBar slider; TextView value,label; float low,last; void set(float v){last=v; value.setText(String.format(Locale.US,"%+.1f",v)); slider.setProgress(Math.round((v-low)*10));} }
    /**
     * Returns the effect's raw strength on the 0 to 1000 scale.
     */
    interface ReadStrength { int value(); }
    /**
     * Applies a strength on the 0 to 1000 scale and reports success and a detail message.
     */
    interface Strength { PlayerOptionalEffects.Result change(int value); }

    // SeekBar turned upright: measures with swapped axes and draws rotated by -90 degrees.
    static final class VerticalSlider extends SeekBar {
        /**
         * The listener is kept here because onTouchEvent calls it directly, including
         * onProgressChanged with fromUser set to true.
         */
        OnSeekBarChangeListener listener;
        VerticalSlider(Context context) { super(context); }

        @Override
        public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
            this.listener = listener;
            super.setOnSeekBarChangeListener(listener);
        }

        @Override
        protected synchronized void onMeasure(int widthSpec, int heightSpec) {
            // The specs are swapped so the horizontal bar is measured along the view's height, and
            // the measured size is swapped back.
            super.onMeasure(heightSpec, widthSpec);
            setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
        }

        @Override
        protected synchronized void onDraw(Canvas canvas) {
            // Rotating by -90 and then shifting by the height puts the track's start at the bottom
            // edge and its end at the top, so higher progress sits higher on screen.
            canvas.rotate(-90);
            canvas.translate(-getHeight(), 0);
            super.onDraw(canvas);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Super gets the swapped sizes so its track geometry uses the long vertical side as
            // its width.
            super.onSizeChanged(h, w, oldh, oldw);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A disabled slider returns false, so the touch is not consumed and a parent can
            // handle it.
            if (!isEnabled()) return false;
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // Stops the enclosing scroll views from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                setPressed(true);
                if (listener != null) listener.onStartTrackingTouch(this);
            }
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
                // Progress comes from the touch Y against the view height and max, not from
                // SeekBar's own horizontal touch handling.
                int progress = VerticalBandMath.progress(event.getY(), getHeight(), getMax());
                setProgress(progress);
                // setProgress reports fromUser as false, which band's listener ignores; this
                // explicit call with true is what applies the gain. When set() moves the slider
                // again from inside the callback, it reports false, so there is no loop.
                if (listener != null) listener.onProgressChanged(this, progress, true);
                invalidate();
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                getParent().requestDisallowInterceptTouchEvent(false);
                setPressed(false);
                if (listener != null) listener.onStopTrackingTouch(this);
                // A click is reported on release so the slider behaves like a clicked view for
                // accessibility.
                if (action == MotionEvent.ACTION_UP) performClick();
            }
            return true;
        }

        @Override
        public boolean performClick() {
            // Always reports the click as handled, whatever super returns.
            super.performClick();
            return true;
        }
    }

    /**
     * False when there is no preamp or when reading its state throws.
     */
    static boolean preEnabled(PlayerOptionalEffects oe) { try { return oe.preamp != null && ((PlayerOptionalEffects.Preamp) oe.preamp).enabled(); } catch (RuntimeException e) { return false; } }
    /**
     * A throwing equalizer counts as disabled.
     */
    static boolean eqEnabled(Equalizer eq){try{return eq!=null&&eq.getEnabled();}catch(RuntimeException e){return false;}}
    /**
     * Requires the equalizer to exist and to still hold control of the session; a throw counts as
     * unavailable.
     */
    static boolean available(Equalizer eq){try{return eq!=null&&eq.hasControl();}catch(RuntimeException e){return false;}}
    /**
     * Recurses through all descendants, so disabling body also locks every slider, label and knob
     * inside it.
     */
    static void setEnabled(View view, boolean enabled) { view.setEnabled(enabled); if (view instanceof ViewGroup) { ViewGroup group=(ViewGroup)view; for(int i=0;i<group.getChildCount();i++) setEnabled(group.getChildAt(i), enabled); } }
    /**
     * The slider max is at least 1, so the {0,0} fallback range still gives a valid bar; -15 to
     * +15 dB gives max 300. Progress p maps back to lo + p/10 dB, and only user changes call gain,
     * whose null result restores the column's last value.
     */
    static BandColumn band(PlayerActivity a, LinearLayout parent, String label, float value, float lo, float hi, boolean ok, Gain gain, String reason) { LinearLayout column=new LinearLayout(a); column.setOrientation(LinearLayout.VERTICAL); column.setGravity(Gravity.CENTER); BandColumn[] ref=new BandColumn[1]; final BandColumn c=new BandColumn(); c.low=lo; c.last=value; c.value=a.tv(ok?String.format(Locale.US,"%+.1f",value):"N/A",14,PopupGlass.muted(a)); column.addView(c.value,new LinearLayout.LayoutParams(a.dp(48),a.dp(32))); VerticalSlider slider=new VerticalSlider(a); c.slider=slider; ref[0]=c; slider.setMax(Math.max(1,Math.round((hi-lo)*10))); slider.setProgress(Math.round((value-lo)*10)); slider.setEnabled(ok); slider.setContentDescription(label+(ok?" gain in dB":" Not available. "+reason)); slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar s,int p,boolean u){if(u){Float v=gain.change(lo+p/10f);ref[0].set(v==null?ref[0].last:v);}} public void onStartTrackingTouch(SeekBar s){} public void onStopTrackingTouch(SeekBar s){}}); column.addView(slider,new LinearLayout.LayoutParams(a.dp(48),a.dp(136))); TextView l=a.tv(label,14,PopupGlass.muted(a)); c.label=l; l.setGravity(Gravity.CENTER); l.setMaxLines(2); column.addView(l,new LinearLayout.LayoutParams(a.dp(48),a.dp(48))); parent.addView(column); return c; }
    /**
     * The ring shows strength/10 rounded as a percent, with -1 meaning N/A. The dialog bar starts
     * at ring.value*10. A fixed-strength effect is sent 1000 on Apply. After a successful Apply
     * the ring re-reads strength and enabled state; Off only clears the on flag and keeps the
     * value.
     */
    static void knob(PlayerActivity a, LinearLayout parent, String title, PlayerOptionalEffects.Result probe, ReadStrength value, Strength strengthChange, BooleanSupplier current, TextView inAppStatus, Supplier<PlayerOptionalEffects.Result> disable, BooleanSupplier enabledNow, BooleanSupplier valueSupported) { LinearLayout column=new LinearLayout(a); column.setOrientation(LinearLayout.VERTICAL); column.setGravity(Gravity.CENTER); Ring ring=new Ring(a); ring.setContentDescription(title+". "+probe.detail); ring.setEnabled(probe.ok); try{ring.value=probe.ok?Math.round(value.value()/10f):-1; ring.on=probe.ok&&enabledNow.getAsBoolean();}catch(RuntimeException e){ring.value=-1;} column.addView(ring,new LinearLayout.LayoutParams(a.dp(96),a.dp(96))); TextView t=a.tv(title+(probe.ok?"\n"+probe.detail:"\nNot available"),14,PopupGlass.muted(a)); t.setGravity(Gravity.CENTER); column.addView(t); parent.addView(column,new LinearLayout.LayoutParams(0,-2,1)); ring.setOnClickListener(v -> { if(!current.getAsBoolean())return; LinearLayout layout=new LinearLayout(a); layout.setOrientation(LinearLayout.VERTICAL); TextView number=a.tv("Strength "+ring.value+"% (currently "+(ring.on?"on":"off")+")",14,PopupGlass.text(a)); layout.addView(number); SeekBar seek=new SeekBar(a); seek.setMax(1000); boolean supported=false; try{supported=valueSupported.getAsBoolean();}catch(RuntimeException ignored){} seek.setEnabled(supported); if(!supported)number.setText("Fixed strength. Apply enables; Off disables."); seek.setProgress(Math.max(0,ring.value*10)); seek.setMinHeight(a.dp(48)); layout.addView(seek); seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar s,int p,boolean u){number.setText(Math.round(p/10f)+"%");} public void onStartTrackingTouch(SeekBar s){} public void onStopTrackingTouch(SeekBar s){}}); boolean finalSupported=supported; RabexFooter.builder(a, R.style.RabexPlayerDialog).setTitle(title).setView(layout).setPositiveButton("Apply",(d,w)->{ if(!current.getAsBoolean())return; PlayerOptionalEffects.Result r=strengthChange.change(finalSupported?seek.getProgress():1000); inAppStatus.setText(r.detail); if(r.ok){try{ring.value=Math.round(value.value()/10f); ring.on=enabledNow.getAsBoolean();}catch(RuntimeException e){ring.value=-1;} ring.invalidate();}}).setNeutralButton("Off",(d,w)->{ if(!current.getAsBoolean())return; PlayerOptionalEffects.Result r=disable.get(); inAppStatus.setText(r.detail); if(r.ok){ring.on=false; ring.invalidate();}}).setNegativeButton("Cancel",null).show(); }); }
    /**
     * Draws a faint full circle, then, only when on with a known value, an arc starting at the top
     * of value*3.6 degrees (50% gives 180). The text is N/A, Off or the percent, centred
     * vertically by offsetting half of ascent plus descent.
     */
    static final class Ring extends View { int value; boolean on; Paint p=new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); Ring(PlayerActivity a){super(a);setFocusable(true);} protected void onDraw(Canvas c){float w=getWidth(),h=getHeight(),r=Math.min(w,h)*.37f; p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(getResources().getDisplayMetrics().density*6); p.setColor(0x553F83A0); c.drawCircle(w/2,h/2,r,p); if(value>=0&&on){p.setColor(FeatureTheme.accent(getContext(),2));c.drawArc(w/2-r,h/2-r,w/2+r,h/2+r,-90,value*3.6f,false,p);} p.setStyle(Paint.Style.FILL); p.setTextSize(getResources().getDisplayMetrics().scaledDensity*14); p.setTextAlign(Paint.Align.CENTER); p.setColor(PopupGlass.text(getContext())); String text=value<0?"N/A":(on?value+"%":"Off"); c.drawText(text,w/2,h/2-(p.ascent()+p.descent())/2,p);} }
}
