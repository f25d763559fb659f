/*
 * Synchronizes locally stored communication messages with the server. All local messages are read
 * through a DAO opened with true, and each one's external id and mapped status is sent. The byte
 * response is walked in step with that same local list: the first entries pair with local messages
 * by position, and any further entries become new messages with their attachments. Deletions,
 * status changes and inserts are collected first and then written through a second DAO opened with
 * false. After that, the caller's handler receives the raw result and, if anything was written,
 * onDataChanged.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.job.sync;

import android.content.Context;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import de.alrevio.peppergis.mobile.peppergismobile2.communication.CommunicationException;
import de.alrevio.peppergis.mobile.peppergismobile2.communication.CommunicationServerRequestObjectImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.communication.ServerRequestResultHandler;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.CommunicationDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.CommunicationDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.CommunicationMessageAttachmentDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.CommunicationMessageDo;
import de.alrevio.peppergis.mobile.peppergismobile2.log.Logger;
import de.alrevio.peppergis.mobile.peppergismobile2.util.CommunicationMessageStatus;
import de.alrevio.peppergis.mobile.peppergismobile2.util.InternalStorageHandler;
import de.alrevio.peppergis.mobile.proto.Mobile;
import de.alrevio.peppergis.mobile.proto.Mobile.CommunicationMessage;
import de.alrevio.peppergis.mobile.proto.Mobile.CommunicationMessage.MessageStatus;
import de.alrevio.peppergis.mobile.proto.Mobile.CommunicationMessageList;
import de.alrevio.peppergis.mobile.proto.Mobile.CommunicationMessageList.Builder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.ralsarix.util.StringUtil;
import org.ralsarix.util.datatypes.Tupel;

public class CommunicationMessageSyncJob extends AbstractSyncJob<SyncJobServerRequestResultHandler>{

	@Override
	public void executeImmediate(final Context context, final SyncJobServerRequestResultHandler serverRequestResultHandler, final boolean useHandler) {
		
		// Final so the callback can capture it; the callback iterates this same list in the same
		// order, which is what makes positional pairing with the response line up with what was
		// sent.
		final List<CommunicationMessageDo> messages;
		
		CommunicationDao communicationDao = null;
		
		// The DAO is released in finally even if fetching throws; the fetched list is used after
		// release, including asynchronously in the callback.
		try {
			communicationDao = CommunicationDaoImpl.newInstance(context, true);
			
			messages = communicationDao.fetchAllMessages();
		} finally {
			if (communicationDao != null) {
				communicationDao.release();
			}
		}
		
		final Builder b = Mobile.CommunicationMessageList.newBuilder();
		for (final CommunicationMessageDo message : messages) {
			// Local to server status: null and OPEN send NEW, VIEWED sends READ, and any other
			// value keeps the initial NEW because the default branch leaves statusToSend
			// untouched.
			final MessageStatus fallbackStatus = MessageStatus.NEW;
			final de.alrevio.peppergis.mobile.proto.Mobile.CommunicationMessage.Builder m = Mobile.CommunicationMessage.newBuilder();
			m.setId(message.getExternalId());
			final CommunicationMessageStatus localMessageStatus = message.getStatus();
			MessageStatus statusToSend = MessageStatus.NEW;
			if (localMessageStatus == null) {
				statusToSend = fallbackStatus; // fallback default
			} else {
				switch (localMessageStatus) {
					case OPEN:
						statusToSend = MessageStatus.NEW;
						break;
					case VIEWED:
						statusToSend = MessageStatus.READ;
						break;
					default:
						break;
				}
			}
			m.setStatus(statusToSend);
			b.addMessages(m);
		}
		
		final CommunicationServerRequestObjectImpl communicationServerRequestObjectImpl = new CommunicationServerRequestObjectImpl(context, useHandler);
		
		// The built request is sent and the outcome arrives through one of the three callbacks
		// below; the string and exception variants only forward to the caller's handler.
		communicationServerRequestObjectImpl.fetchMessages(b.build(), new ServerRequestResultHandler() {

			@Override
			public void handleResult(final String result) {

				if (serverRequestResultHandler != null) {
					serverRequestResultHandler.handleResult(result);
				}
			}
			
			@Override
			public void handleResult(final byte[] result) {

				// Stays false if parsing fails, so onDataChanged is not raised then, while
				// handleResult is still forwarded below.
				boolean dataChanged = false;
				
				// update local db
				try {
					final CommunicationMessageList pCommunicationList = Mobile.CommunicationMessageList.parseFrom(result);
					final List<CommunicationMessage> locaCommunicationMessageList = pCommunicationList.getMessagesList();
					
					final Iterator<CommunicationMessageDo> localIterator = messages.iterator();
					final Iterator<CommunicationMessage> externalIterator = locaCommunicationMessageList.iterator();
					
					// update or checkForDelete
					final List<CommunicationMessageDo> deleteList = new LinkedList<>();
					final List<CommunicationMessageDo> updateList = new LinkedList<>();
					final List<Tupel<CommunicationMessageDo, List<CommunicationMessageAttachmentDo>>> messageAndAttachmentUpdateList = new LinkedList<>();
					// One iteration per local message, taking the response entry at the same
					// position. Example: local A(OPEN) is sent as NEW; if the server returns A's
					// entry with status READ, it maps back to VIEWED, which differs from OPEN, so
					// A is updated. A blank id in an entry instead marks the local message for
					// deletion.
					while (localIterator.hasNext()) {

						final CommunicationMessageDo localCommunicationMessage = localIterator.next();
						final CommunicationMessage externalCommunicationMessage = externalIterator.next();

						final String externalId = externalCommunicationMessage.getId();
						if (StringUtil.isBlank(externalId)) {
							deleteList.add(localCommunicationMessage);
						} else {
							// only status is updateable for now
							final CommunicationMessageStatus pMessageStatus = getCommunicationMessageStatus(externalCommunicationMessage);
							final CommunicationMessageStatus localMessageStatus = localCommunicationMessage.getStatus();
							// EqualsBuilder compares the two enum values and treats two nulls as
							// equal, so only a real change queues an update.
							if (!new EqualsBuilder().append(pMessageStatus, localMessageStatus).isEquals()) {

								localCommunicationMessage.setStatus(pMessageStatus);

								updateList.add(localCommunicationMessage);
							}
						}
					}
					
					// create external messages
					final InternalStorageHandler isHandler = new InternalStorageHandler(context);
					// The loop above has already consumed one entry per local message, so only
					// surplus entries remain here; for example, 2 local messages and 3 returned
					// entries create exactly one new message.
					while (externalIterator.hasNext()) {
						// is not updateable

						// fetch message
						final CommunicationMessage externalCommunicationMessage = externalIterator.next();
						
						final ByteString iconByteString = externalCommunicationMessage.getIcon();
						final byte[] icon = iconByteString == null ? null : iconByteString.toByteArray();
						final String content = externalCommunicationMessage.getContent();
						final CommunicationMessageStatus status = getCommunicationMessageStatus(externalCommunicationMessage);
						// The server date is read as a long and wrapped with Date(long), which
						// takes milliseconds since the epoch.
						final CommunicationMessageDo newLocalCommunicationMessage = 
								new CommunicationMessageDo(
										isHandler, 
										new Date(externalCommunicationMessage.getDate()), 
										externalCommunicationMessage.getTitle(), 
										content, 
										status, 
										externalCommunicationMessage.getId(), 
										icon
								);
						
						// Attachments are kept apart from their message until it has been saved,
						// because they are linked to the saved instance during the write phase.
						final List<CommunicationMessageAttachmentDo> newLocalAttachmentList = new ArrayList<>(externalCommunicationMessage.getAttachmentsCount());
						final List<de.alrevio.peppergis.mobile.proto.Mobile.CommunicationMessageAttachment> externalAttachmentList = externalCommunicationMessage.getAttachmentsList();
						
						externalAttachmentList.forEach(a -> {
							final ByteString contentByte = a.getContent();
							final byte[] contentIs = contentByte == null ? null : contentByte.toByteArray();
							final CommunicationMessageAttachmentDo newLocalAttachment = new CommunicationMessageAttachmentDo( isHandler, a.getName(), contentIs, a.getType(), null);
							newLocalAttachmentList.add(newLocalAttachment);
						});

						messageAndAttachmentUpdateList.add(new Tupel<CommunicationMessageDo, List<CommunicationMessageAttachmentDo>>(newLocalCommunicationMessage, newLocalAttachmentList));
					}

					// create entity managers 
					CommunicationDao communicationWriteDao = null;
					// Writes run in the order deletes, status updates, inserts; the write DAO is
					// released in finally even if a write throws.
					try {
						communicationWriteDao = CommunicationDaoImpl.newInstance(context, false);

						for (CommunicationMessageDo entry : deleteList) {
							// A message's attachments are loaded through the write DAO and deleted
							// before the message itself.
							final Collection<CommunicationMessageAttachmentDo> attachments = entry.getAttachments(communicationWriteDao);
							for (CommunicationMessageAttachmentDo a : attachments) {
								communicationWriteDao.delete(a);
							}
							communicationWriteDao.delete(entry);
						}

						for (CommunicationMessageDo entry : updateList) {
							communicationWriteDao.saveOrUpdate(entry);
						}
						
						for (final Tupel<CommunicationMessageDo, List<CommunicationMessageAttachmentDo>> entry : messageAndAttachmentUpdateList) {
							
							final CommunicationMessageDo communicationMessage = entry.getElement1();
							
							// The message is saved first so each attachment can then be pointed at
							// the persisted instance before being saved.
							communicationWriteDao.saveOrUpdate(communicationMessage);
							
							final List<CommunicationMessageAttachmentDo> attachments = entry.getElement2();
							for (final CommunicationMessageAttachmentDo a : attachments) {
								a.setCommunicationMessage(communicationMessage);
								communicationWriteDao.saveOrUpdate(a);
							}
						}

					} finally {
						if (communicationWriteDao != null) {
							communicationWriteDao.release();
						}
					}
					
					// Updates, deletions and newly created messages set this flag.
					dataChanged = !updateList.isEmpty() || !deleteList.isEmpty() || !messageAndAttachmentUpdateList.isEmpty();
				} catch (InvalidProtocolBufferException e) {
					// Parsing is the first step in the try, so a malformed response is logged and
					// nothing is written; other exception types are not caught here.
					Logger.error(CommunicationMessageSyncJob.class, e.getMessage(), e);
				}
				
				if (serverRequestResultHandler != null) {
					serverRequestResultHandler.handleResult(result);
					if (dataChanged) {
						serverRequestResultHandler.onDataChanged();
					}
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
	
	/**
	 * Server to local status: NEW, or null, becomes OPEN and every other server status becomes
	 * VIEWED, so VIEWED sent as READ returns as VIEWED.
	 */
	private CommunicationMessageStatus getCommunicationMessageStatus(final CommunicationMessage externalCommunicationMessage) {
		final MessageStatus externalStatus = externalCommunicationMessage.getStatus();
		final MessageStatus externalStatusOption = externalStatus == null ? MessageStatus.NEW : externalStatus;
		CommunicationMessageStatus status = null;
		switch (externalStatusOption) {
			case NEW:
				status = CommunicationMessageStatus.OPEN;
				break;
			default:
				status = CommunicationMessageStatus.VIEWED;
				break;
		}
		return status;
	}

	@Override
	public int getExecutionIntervalInSeconds() {
		// One hour, 3600 seconds.
		return 60 * 60;
	}

}
