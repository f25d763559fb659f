/*
 * Applies server-defined Mobile.Toggle rules to other widgets when a watched widget's value
 * changes. A subclass turns its event into a string and calls doToggles. Every toggle whose
 * condition equals that string is applied to all wrappers registered under the toggle's target
 * name in the shared views map. A toggle sets a value through StopUtil.setValue, enables or
 * disables views, replaces a spinner's choices, or shows or hides views together with their
 * caption.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity.stop;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import de.alrevio.peppergis.mobile.peppergismobile2.util.SpinnerElement;
import de.alrevio.peppergis.mobile.proto.Mobile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class AbstractToggleListener {
    /**
     * Maps a target name to the wrappers a toggle may change; a target name with no entry is
     * skipped.
     */
    private Map<String, Collection<WidgetWrapper>> views;
    private Collection<Mobile.Toggle> toggles;
    /**
     * Passed on to StopUtil.setValue when a toggle sets a value.
     */
    private Context context;

    public AbstractToggleListener(final Context context, final Map<String, Collection<WidgetWrapper>> views, final Collection<Mobile.Toggle> toggles) {
        this.views = views;
        this.toggles = toggles;
        this.context = context;
    }

    /**
     * Toggles run in collection order, so when several match the same value and target, the last
     * one wins. The match is an exact, case-sensitive String.equals, so a null value matches
     * nothing.
     */
    protected void doToggles(final String value) {
        for (final Mobile.Toggle toggle : toggles) {
            if (toggle.getCondition().equals(value)) {
                Collection<WidgetWrapper> namedViews = views.get(toggle.getTarget());
                if (namedViews == null) {
                    namedViews = Collections.emptyList();
                }
                for (final WidgetWrapper wrapper : namedViews) {
                    // This local shadows the views field, so from here on views means the
                    // wrapper's own view list.
                    final List<View> views = wrapper.getViews();
                    final BindType bindType = wrapper.getBindType();
                    // Only one effect applies per toggle, checked in this order: value, enabled,
                    // static choice, visible.
                    if (toggle.hasValue()) {
                        switch (bindType) {
                            // Setting a value on a distribution-order widget throws, since
                            // StopUtil.setValue needs a list of distribution orders for that type
                            // and this path has none.
                            case DISTRIBUTION_ORDER:

                                throw new RuntimeException();
                            default:
                                final String innerValue = toggle.getValue().getValue();

                                // The binary value and distribution orders are passed as null, so
                                // an IMAGE target gets null bytes, which hides an ImageViewWidget.
                                StopUtil.setValue(context, views, bindType, innerValue, null, null);

                                break;
                        }
                    } else if (toggle.hasEnabled()) {
                        final boolean enabled = toggle.getEnabled().getValue();
                        for (final View v : views) {
                            // Covers every view of the wrapper but leaves the caption as it is.
                            v.setEnabled(enabled);
                        }
                    } else if (toggle.hasStaticChoice()) {
                        // Only a TEXT_SPINNER accepts new choices; any other bind type throws.
                        switch (bindType) {
                            case TEXT_SPINNER:
                                final Spinner spinner = (Spinner) views.get(0);
                                final List<Mobile.StaticChoiceElement> staticChoiceElements = toggle.getStaticChoice().getStaticChoiceElementsList();
                                final List<SpinnerElement> spinnerElements = new ArrayList<SpinnerElement>(staticChoiceElements.size());
                                for (final Mobile.StaticChoiceElement choiceElement : staticChoiceElements) {
                                    spinnerElements.add(new SpinnerElement(choiceElement.getValue(), choiceElement.getCaption()));
                                }
                                // Replaces the spinner's whole adapter with the toggle's choices
                                // in their given order, each as a SpinnerElement holding its value
                                // and caption.
                                spinner.setAdapter(new ArrayAdapter<SpinnerElement>(spinner.getContext(), android.R.layout.simple_spinner_dropdown_item, spinnerElements));

                                break;
                            default:
                                throw new RuntimeException();
                        }
                    } else if (toggle.hasVisible()) {
                        final int viewState;
                        if (toggle.getVisible().getValue()) {
                            viewState = View.VISIBLE;
                        } else {
                            // GONE rather than INVISIBLE, so a hidden field also gives up its
                            // layout space.
                            viewState = View.GONE;
                        }
                        for (final View v : views) {
                            v.setVisibility(viewState);
                        }
                        // The caption is hidden or shown along with the field; a wrapper without
                        // one (null) is skipped.
                        final TextView caption = wrapper.getCaption();
                        if (caption != null) {
                            caption.setVisibility(viewState);
                        }
                    }
                }
            }
        }
    }
}
