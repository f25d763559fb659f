/*
 * Synchronizes form definitions with the server by version. All local forms are read and each
 * one's external id and version is sent. The byte response is then paired by position with that
 * local list. A missing or versionless entry deletes the local form, a different version
 * overwrites the local version and stored form bytes, and surplus entries are inserted as new
 * forms. A second DAO opened with false is created only when at least one change is pending.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.job.sync;

import android.content.Context;

import com.google.protobuf.InvalidProtocolBufferException;

import de.alrevio.peppergis.mobile.peppergismobile2.communication.CommunicationException;
import de.alrevio.peppergis.mobile.peppergismobile2.communication.ServerRequestResultHandler;
import de.alrevio.peppergis.mobile.peppergismobile2.communication.TourServerRequestObjectImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TourDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TourDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.FormDo;
import de.alrevio.peppergis.mobile.peppergismobile2.util.InternalStorageHandler;
import de.alrevio.peppergis.mobile.proto.Mobile;
import de.alrevio.peppergis.mobile.proto.Mobile.Form;
import de.alrevio.peppergis.mobile.proto.Mobile.FormList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.ralsarix.util.datatypes.Tupel;

public class FormSyncJob extends AbstractSyncJob<SyncJobServerRequestResultHandler>{

	@Override
	public void executeImmediate(final Context context, final SyncJobServerRequestResultHandler serverRequestResultHandler, final boolean useHandler) {

		final List<FormDo> forms;
		
		TourDao tourDao = null;
		
		try {
			tourDao = TourDaoImpl.newInstance(context, true);
			
			// Copied into a list so the callback can walk the forms again in the same order that
			// was used to build the request.
			forms = new ArrayList<>(tourDao.fetchAllForms());
		} finally {
			if (tourDao != null) {
				tourDao.release();
			}
		}
		
		final Mobile.FormList.Builder b = Mobile.FormList.newBuilder();
		for (final FormDo form : forms) {
			final Mobile.Form.Builder f = Mobile.Form.newBuilder();
			f.setId(form.getExternalId());
			f.setVersion(form.getVersion());
			b.addForms(f);
		}
		
		final TourServerRequestObjectImpl tourServerRequestObjectImpl = new TourServerRequestObjectImpl(context, useHandler);
		
		tourServerRequestObjectImpl.pullForms(b.build(), new ServerRequestResultHandler() {

			@Override
			public void handleResult(final String result) {

				if (serverRequestResultHandler != null) {
					serverRequestResultHandler.handleResult(result);
				}
			}
			
			@Override
			public void handleResult(final byte[] result) {

				// update local db
				final FormList pFormList;
				try {
					pFormList = Mobile.FormList.parseFrom(result);
				} catch (InvalidProtocolBufferException e) {
					// A malformed response is rethrown unchecked, so no database changes happen
					// and the caller's handler is not called.
					throw new RuntimeException(e);
				}
				final List<Form> externalForms = pFormList.getFormsList();
				
				final Iterator<Form> externalIterator = externalForms.iterator();
				final Iterator<FormDo> localIterator = forms.iterator();
				
				// update or checkForDelete
				final List<FormDo> deleteList = new LinkedList<>();
				final List<Tupel<FormDo, Form>> updateList = new LinkedList<>();
				
				while (localIterator.hasNext()) {

					final FormDo localForm = localIterator.next();

					final Form externalForm;
					// A response shorter than the local list yields null here; with 3 local forms
					// and 2 entries, the third local form is deleted.
					if (externalIterator.hasNext()) {
						externalForm = externalIterator.next();
					} else {
						externalForm = null;
					}

					// An entry without a version is treated like a missing one and deletes the
					// local form.
					if (externalForm != null && externalForm.getHasVersion()) {
						
						final int externalVersion = externalForm.getVersion();
						final Integer localVersion = localForm.getVersion();
						// Any difference, higher or lower, queues an update; equal versions leave
						// the form unchanged.
						if (externalVersion != localVersion) {
							updateList.add(new Tupel<>(localForm, externalForm));
						}
						
					} else {

						deleteList.add(localForm);
					}
				}
				
				// Entries still left on the external iterator mean the server returned more forms
				// than exist locally, which alone is enough to open the write DAO.
				if (!deleteList.isEmpty() || !updateList.isEmpty() || externalIterator.hasNext()) {

					// create entity managers 
					TourDao pTourWriteDao = null;
					try {
						pTourWriteDao = TourDaoImpl.newInstance(context, false);

						if (!deleteList.isEmpty()) {
							final List<Long> externalIds = new ArrayList<>(deleteList.size());
							deleteList.forEach(fd -> externalIds.add(fd.getExternalId()));
							pTourWriteDao.delete(deleteList);
						}
						final Iterator<Tupel<FormDo, Form>> iterator = updateList.iterator();
						while (iterator.hasNext()) {
							final Tupel<FormDo, Form> entry = iterator.next();
							final FormDo element1 = entry.getElement1();
							final Form element2 = entry.getElement2();
							element1.setVersion(element2.getVersion());
							// The whole serialized server Form is stored as the form data, not
							// selected fields.
							element1.setFormData(element2.toByteArray());
							pTourWriteDao.saveOrUpdate(element1);
						}
						
						final InternalStorageHandler isHandler = new InternalStorageHandler(context);
						// Continues from where the pairing loop stopped, so only entries beyond
						// the local count are inserted.
						while (externalIterator.hasNext()) {
							final Form form = externalIterator.next();
							final FormDo newForm = new FormDo(isHandler, form.toByteArray(), form.getVersion(), form.getId());
							pTourWriteDao.saveOrUpdate(newForm);
						}
					} finally {
						if (pTourWriteDao != null) {
							pTourWriteDao.release();
						}
					}
				}
				

				if (serverRequestResultHandler != null) {
					serverRequestResultHandler.handleResult(result);
				}
			}
			
			@Override
			public void handleCommunicationException(final CommunicationException ex) {

				if (serverRequestResultHandler != null) {
					serverRequestResultHandler.handleCommunicationException(ex);
				}
			}
		});
	}

	@Override
	public int getExecutionIntervalInSeconds() {
		// Thirty minutes, 1800 seconds.
		return 30 * 60;
	}

}
