/*
 * Shows a past area tour as a table of its stops and lets the user start navigation to any one of
 * them. fetchDetailObject loads the tour by registration id. getDetailView walks the tour's stop
 * parts and builds one table row per stop. It records each row's position in contextMenuMap, and
 * that position doubles as the row's context menu item id. onContextItemSelected maps the chosen
 * item id back to a stop, rebuilds the whole tour as a navigation target list and passes the
 * chosen stop's index on, so it depends on getDetailView having filled the map first. Every DAO
 * use opens a fresh instance and releases it in a finally block.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnLongClickListener;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.stop.GoogleMapsNavigationHandler;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.stop.GoogleMapsNavigationHandler.Target;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.stop.GoogleMapsNavigationHandler.Vehicle;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.HistoryTourDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.HistoryTourDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HistoryAreaStopDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HistoryAreaStopPartDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HistoryAreaTourDo;
import de.alrevio.peppergis.mobile.peppergismobile2.util.FormUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.ParcelVipType;
import de.alrevio.peppergis.mobile.peppergismobile2.util.RegistrationType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.ralsarix.util.StringUtil;

/**
 * {@link HistoryAreaTourDo} history activity.
 */
public class HistoryAreaTourRegistrationDetailActivity extends AbstractHistoryAreaTourRegistrationDetailActivity<HistoryAreaTourDo> {
	/*-----------------------------------------------------------------------------*
	 * Attributes                                                                  *
	 *-----------------------------------------------------------------------------*/
	private Map<Integer, ContextObject> contextMenuMap;


	/*-----------------------------------------------------------------------------*
	 * Methods from AbstractHistoryAreaTourRegistrationDetailActivity              *
	 *-----------------------------------------------------------------------------*/
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected HistoryAreaTourDo fetchDetailObject() {
		// Declared outside the try so the finally block releases the DAO only when newInstance
		// succeeded.
		HistoryTourDao dao= null;
		try {
			dao= HistoryTourDaoImpl.newInstance(this, true);
			// The result is read before the finally block releases the DAO.
			return dao.get(HistoryAreaTourDo.class, getRegistrationId());
		} finally {
			if (dao != null) {
				dao.release();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getDetailTitle() {
		HistoryAreaTourDo historyAreaTourDo= getDetailObject();
		// Builds a title of the form "layer - shortcut (date)"; a null layer name becomes an empty
		// string, while the other parts are appended as they come.
		return new StringBuilder(StringUtil.nullToEmpty(historyAreaTourDo.getLayerName())).append(" - ").append(historyAreaTourDo.getShortcut()).append(" (").append(FormUtil.formatDate(historyAreaTourDo.getDate())).append(")").toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected HistoryAreaTourDo getHistoryAreaTour() {
		return getDetailObject();
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected View getDetailView() {
		List<HistoryAreaStopDo> allStops;
		HistoryTourDao dao= null;
		try {
			dao= HistoryTourDaoImpl.newInstance(this, true);

			// All stops are first copied into one flat list, in stop part order, so the DAO can be
			// released before any view is inflated.
			allStops= new LinkedList<HistoryAreaStopDo>();
			for (HistoryAreaStopPartDo stopPart : getDetailObject().getHistoryAreaStopParts(dao)) {
				allStops.addAll(stopPart.getHistoryAreaStops(dao));
			}
		} finally {
			if (dao != null) {
				dao.release();
			}
		}

		LayoutInflater inflater= getLayoutInflater();

		TableLayout layout= (TableLayout)inflater.inflate(R.layout.historyareatourregistration_frame, null);
		// Row index, which is also the context menu item id; onContextItemSelected relies on ids
		// matching these keys.
		int counter= 0;

		// Recreated on every build, so entries from an earlier build of the view are dropped.
		contextMenuMap= new HashMap<Integer, ContextObject>();
		for (HistoryAreaStopDo stop : allStops) {
			TableRow row= (TableRow)inflater.inflate(R.layout.default_historyareatour_row, null);

			TextView textView= (TextView)row.findViewById(R.id.historyareatourRowText);
			List<String> stopName= createStopName(stop, counter);
			// One text line per entry from createStopName, so a letter with two address lines
			// shows four lines.
			textView.setLines(stopName.size());
			textView.setText(StringUtil.implode(stopName, "\n"));

			TextView deliveryInformationView= (TextView)row.findViewById(R.id.historyareatourRowDeliveryInformation);
			String deliveryInformationContent= stop.getDeliveryInformation();
			if (StringUtil.isBlank(deliveryInformationContent)) {
				deliveryInformationView.setVisibility(View.GONE);
			} else {
				deliveryInformationView.setVisibility(View.VISIBLE);
				// Line count is newlines plus one; for example "gate\nback door" gives two lines.
				deliveryInformationView.setLines(StringUtil.countChar(deliveryInformationContent, '\n') + 1);
				deliveryInformationView.setText(deliveryInformationContent);
			}

			// Final copies, because the anonymous listeners below capture them.
			final int routeToId= counter;
			final Long stopId= stop.getId();
			ContextObject contextObject= new ContextObject(stopId, row, ContextType.CONTEXT_ROUTE_TO);
			contextMenuMap.put(routeToId, contextObject);

			row.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
					// The item id is routeToId, the key that onContextItemSelected uses to find
					// this row's ContextObject.
					menu.add(0, routeToId, 0, getResources().getString(R.string.showRoute));
				}
			});

			row.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Returning false leaves the long click unconsumed, so the view goes on to
					// show its context menu.
					return false;
				}
			});

			ParcelVipType vipType= stop.getVipType();
			if (vipType != null) {
				Integer imageResource= null;
				switch (vipType) {
					// CUSTOMER and OBJECTION_PERIOD share the same icon.
					case CUSTOMER:
					case OBJECTION_PERIOD:
						imageResource= R.drawable.objection_vip;
						break;
					case ATTRIBUTE:
						imageResource= R.drawable.attribute_vip;
						break;
					default:
				}

				// Only rows whose stop has a VIP type touch the image view; other rows keep the
				// layout's own setting for it.
				ImageView imageView= (ImageView)row.findViewById(R.id.historyareatourRowImage);
				imageView.setImageResource(imageResource);
				imageView.setVisibility(View.VISIBLE);
			}

			layout.addView(row);
			counter++;
		}

		return layout;
	}



	/**
	 * Creates a stop name based on the given {@link HistoryAreaStopDo}.
	 * @param areaStop
	 * @param counter
	 * @return stop name
	 */
	private List<String> createStopName(HistoryAreaStopDo areaStop, int counter) {
		// Holds one or two type lines first, then the address lines from FormUtil.formatAddress.
		List<String> result= new ArrayList<String>(4);
		// Letters and subscriptions show their identification number and receiver name; parcels
		// and POIs show only the type label.
		switch (areaStop.getType()) {
			case LETTER:
				result.add(getResources().getString(R.string.letter) + ": " + areaStop.getIdentificationNumber());
				result.add(areaStop.getReceiverName());
				break;
			case PARCEL:
				result.add(getResources().getString(R.string.parcel));
				break;
			case SUBSCRIPTION:
				result.add(getResources().getString(R.string.subscription) + ": " + areaStop.getIdentificationNumber());
				result.add(areaStop.getReceiverName());
				break;
			case POI:
				result.add(getResources().getString(R.string.poi));
				break;
		}
		result.addAll(FormUtil.formatAddress(areaStop.getCountry(), areaStop.getPostcode(), areaStop.getCity(), areaStop.getDistrict(), areaStop.getStreet(), areaStop.getHouseNumber(), areaStop.getHouseNumberExtension()));
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row index from getDetailView, so this finds the stop behind the
		// pressed row.
		final ContextObject contextObject= contextMenuMap.get(item.getItemId());
		List<Target> targets;
		int switchIndex;
		HistoryTourDao dao= null;
		try {
			dao= HistoryTourDaoImpl.newInstance(this, true);
			// Reloads the stop by id and walks up through its stop part to its tour, so the
			// targets below come from that tour's stored data.
			final HistoryAreaStopDo areaStop= dao.get(HistoryAreaStopDo.class, contextObject.getStopId());
			final HistoryAreaTourDo historyAreaTour= areaStop.getHistoryAreaStopPart(dao).getHistoryAreaTour(dao);

			// Get number of stops / targets
			int stopCount= 0;
			// First pass only counts stops, to size the target list exactly.
			for (HistoryAreaStopPartDo stopPart : historyAreaTour.getHistoryAreaStopParts(dao)) {
				stopCount+= stopPart.getHistoryAreaStops(dao).size();
			}

			// Fill target list
			targets= new ArrayList<Target>(stopCount);
			// Stays -1 if no stop in the tour equals the selected one.
			switchIndex= -1;
			int counter= 0;
			for (HistoryAreaStopPartDo stopPart : historyAreaTour.getHistoryAreaStopParts(dao)) {
				for (final HistoryAreaStopDo stop : stopPart.getHistoryAreaStops(dao)) {
					// Street and house number joined with a space, extension attached directly;
					// "Main St", "5", "a" gives "Main St 5a", and trim drops the space when a part
					// is missing.
					String target= (StringUtil.nullToEmpty(stop.getStreet()) + " " + StringUtil.nullToEmpty(stop.getHouseNumber()) + StringUtil.nullToEmpty(stop.getHouseNumberExtension())).trim();
					// Every target is created with Vehicle.FOOT and carries the tour id.
					targets.add(new Target(historyAreaTour.getId(), target, stop.getX(), stop.getY(), Vehicle.FOOT));

					// EqualsBuilder compares the two stops with their equals method; counter runs
					// over all parts in order, matching the row order in getDetailView.
					if (new EqualsBuilder().append(stop, areaStop).isEquals()) {
						switchIndex= counter;
					}
					++counter;
				}
			}
		} finally {
			if (dao != null) {
				dao.release();
			}
		}

		// Only CONTEXT_ROUTE_TO starts navigation; any other type reports the item as not handled.
		switch (contextObject.getContextType()) {
			case CONTEXT_ROUTE_TO: {
				// Passes the whole tour as targets with switchIndex marking the chosen stop, plus
				// this class and the AREA type.
				return GoogleMapsNavigationHandler.navigate(
						this, getClass(),
						targets, switchIndex,
						HistoryAreaTourRegistrationDetailActivity.class, RegistrationType.AREA
				);
			}

			default:
				return false;
		}
	}



	/**
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// When the launching intent set skipTourOnBack, back opens RegistrationActivity for this
		// area registration instead of the default back behaviour.
		if (getIntent().getBooleanExtra("skipTourOnBack", false)) {
			Intent intent= new Intent(this, RegistrationActivity.class);
			intent.putExtra("registration_type", RegistrationType.AREA);
			intent.putExtra("registration_id", getDetailObject().getId());
			startActivity(intent);
		} else {
			super.onBackPressed();
		}
	}





	/**
	 * Row record kept in contextMenuMap: the stop id, the row view and the action its menu item
	 * triggers.
	 */
	private static class ContextObject {
		private Long stopId;
		private View view;
		private ContextType contextType;
		private boolean marked;
		private Drawable defaultColor;

		/**
		 * Shorthand for an unmarked entry without a default drawable.
		 */
		public ContextObject(Long stopId, View view, ContextType contextType) {
			this(stopId, view, contextType, false, null);
		}

		public ContextObject(Long stopId, View view, ContextType contextType, boolean marked, Drawable defaultColor) {
			this.stopId= stopId;
			this.view= view;
			this.contextType= contextType;
			this.marked= marked;
			this.defaultColor= defaultColor;
		}

		public Long getStopId() {
			return stopId;
		}

		public View getView() {
			return view;
		}


		public ContextType getContextType() {
			return contextType;
		}

		public boolean isMarked() {
			return marked;
		}
		public void setMarked(boolean marked) {
			this.marked = marked;
		}
		public Drawable getDefaultColor() {
			return defaultColor;
		}
	}
}
