package com.lorratec.audit.api.helpers;

import com.lorratec.audit.AuditException;
import com.lorratec.audit.api.Auditor;
import com.lorratec.audit.api.AuditorEventType;
import com.lorratec.audit.api.builder.AuditorBuilder;
import com.lorratec.audit.model.atna.AuditMessageBuilder;
import com.lorratec.audit.model.atna.AuditSourceTypeEnum;
import com.lorratec.core.net.NetUtils;

/**
 * Scheduled task and job audit helper.
 *
 */
public class ScheduledTaskAuditHelper {

	/**
	 * Holds only static factory methods and is never instantiated.
	 */
	private ScheduledTaskAuditHelper() { }
	
	/**
	 * Audit the creation of a scheduled task.
	 * 
	 * @param sourceEntity Audit source entity.
	 * @param entityId Destination server entity id.
	 * @param entityIp Destination server entity Ip.
	 * @param user User name creating the task.
	 * @param taskId Scheduled task Id.
	 * @param taskName Scheduled task name.
	 * @return an Auditor builder
	 * @throws AuditException
	 */
	public static AuditorBuilder generateCreateScheduledTaskBuilder(String sourceEntity, String entityId, String entityIp, 
			String user, String taskId, String taskName) throws AuditException {
	
		
		// Every helper builds the same chain and differs only in the event type, in task versus
		// job details and in how success is set. The audit source is always APPLICATION_SERVER,
		// and the application source pairs the user with this host's local IP, not the
		// destination's.
		AuditorBuilder auditorBuilder = AuditorBuilder.create()
			.withAuditorEventType(AuditorEventType.AUDIT_CREATE_SCHEDULED_TASK)
			.withAuditSource(sourceEntity, AuditSourceTypeEnum.APPLICATION_SERVER)
			.withApplicationSource(user, NetUtils.getLocalIp())
			.withScheduledTask(taskId, taskName)
			.withServerDestination(entityId, entityIp)
			.withSuccess(true);

		return auditorBuilder;

	}

	/**
	 * Audit the update of a scheduled task.
	 * 
	 * @param sourceEntity Audit source entity.
	 * @param entityId Destination server entity id.
	 * @param entityIp Destination server entity Ip.
	 * @param user User name updating the task.
	 * @param taskId Scheduled task Id.
	 * @param taskName Scheduled task name.
	 * @return an Auditor builder
	 * @throws AuditException
	 */
	public static AuditorBuilder generateUpdateScheduledTaskBuilder(String sourceEntity, String entityId, String entityIp, 
			String user, String taskId, String taskName) throws AuditException {
	
		
		// Unlike the create helper, this one keeps the builder in a local first and chains on it.
		// The chained calls' return values are discarded, so the same builder must be the object
		// that collects the settings.
		AuditorBuilder auditorBuilder = AuditorBuilder.create();
		auditorBuilder
			.withAuditorEventType(AuditorEventType.AUDIT_UPDATE_SCHEDULED_TASK)
			.withAuditSource(sourceEntity, AuditSourceTypeEnum.APPLICATION_SERVER)
			.withApplicationSource(user, NetUtils.getLocalIp())
			.withScheduledTask(taskId, taskName)
			.withServerDestination(entityId, entityIp)
			.withSuccess(true);

		return auditorBuilder;

	}

	/**
	 * Audit the deletion of a scheduled task.
	 * 
	 * @param sourceEntity Audit source entity.
	 * @param entityId Destination server entity id.
	 * @param entityIp Destination server entity Ip.
	 * @param user User name deleting the task.
	 * @param taskId Scheduled task Id.
	 * @param taskName Scheduled task name.
	 * @return an Auditor builder
	 * @throws AuditException
	 */
	public static AuditorBuilder generateDeleteScheduledTaskBuilder(String sourceEntity, String entityId, String entityIp, 
			String user, String taskId, String taskName) throws AuditException {
	
		
		AuditorBuilder auditorBuilder = AuditorBuilder.create();
		auditorBuilder
			.withAuditorEventType(AuditorEventType.AUDIT_DELETE_SCHEDULED_TASK)
			.withAuditSource(sourceEntity, AuditSourceTypeEnum.APPLICATION_SERVER)
			.withApplicationSource(user, NetUtils.getLocalIp())
			.withScheduledTask(taskId, taskName)
			.withServerDestination(entityId, entityIp)
			.withSuccess(true);

		return auditorBuilder;

	}

	/**
	 * Audit the pause of a scheduled task.
	 * 
	 * @param sourceEntity Audit source entity.
	 * @param entityId Destination server entity id.
	 * @param entityIp Destination server entity Ip.
	 * @param taskId Scheduled task Id.
	 * @param taskName Scheduled task name.
	 * @param user User name pausing the task.
	 * @return an Auditor builder
	 * @throws AuditException
	 */
	public static AuditorBuilder generatePauseScheduledTaskBuilder(String sourceEntity, String entityId, String entityIp, 
			String taskId, String taskName, String user) throws AuditException {
	
		
		AuditorBuilder auditorBuilder = AuditorBuilder.create();
		auditorBuilder
			.withAuditorEventType(AuditorEventType.AUDIT_PAUSE_SCHEDULED_TASK)
			.withAuditSource(sourceEntity, AuditSourceTypeEnum.APPLICATION_SERVER)
			.withApplicationSource(user, NetUtils.getLocalIp())
			.withScheduledTask(taskId, taskName)
			.withServerDestination(entityId, entityIp)
			.withSuccess(true);

		return auditorBuilder;

	}

	/**
	 * Audit the start of a job.
	 * 
	 * @param sourceEntity Audit source entity.
	 * @param entityId Destination server entity id.
	 * @param entityIp Destination server entity Ip.
	 * @param jobId Job Id.
	 * @param jobName Job name.
	 * @param user User name starting the job.
	 * @param success Is the job start a success.
	 * @return an Auditor builder
	 * @throws AuditException
	 */
	public static AuditorBuilder generateStartJobBuilder(String sourceEntity, String entityId, String entityIp, 
			String jobId, String jobName, String user, Boolean success) throws AuditException {
		
		AuditorBuilder auditorBuilder = AuditorBuilder.create();
		auditorBuilder
			.withAuditorEventType(AuditorEventType.AUDIT_START_JOB)
			.withAuditSource(sourceEntity, AuditSourceTypeEnum.APPLICATION_SERVER)
			.withApplicationSource(user, NetUtils.getLocalIp())
			.withJobTask(jobId, jobName)
			.withServerDestination(entityId, entityIp)
			.withSuccess(success);

		return auditorBuilder;

	}

	/**
	 * Audit the stop of a job.
	 * 
	 * @param sourceEntity Audit source entity.
	 * @param entityId Destination server entity id.
	 * @param entityIp Destination server entity Ip.
	 * @param jobId Job Id.
	 * @param jobName Job name.
	 * @param user User name stopping the job.
	 * @param success Is the job stop a success.
	 * @return an Auditor builder
	 * @throws AuditException
	 */
	public static AuditorBuilder generateStopJobBuilder(String sourceEntity, String entityId, String entityIp, 
			String jobId, String jobName, String user, Boolean success) throws AuditException {
		
		AuditorBuilder auditorBuilder = AuditorBuilder.create();
		auditorBuilder
			.withAuditorEventType(AuditorEventType.AUDIT_STOP_JOB)
			.withAuditSource(sourceEntity, AuditSourceTypeEnum.APPLICATION_SERVER)
			.withApplicationSource(user, NetUtils.getLocalIp())
			.withJobTask(jobId, jobName)
			.withServerDestination(entityId, entityIp)
			.withSuccess(success);

		return auditorBuilder;

	}

	/**
	 * Audit the cancellation of a job.
	 * 
	 * @param sourceEntity Audit source entity.
	 * @param entityId Destination server entity id.
	 * @param entityIp Destination server entity Ip.
	 * @param jobId Job Id.
	 * @param jobName Job name.
	 * @param user User name cancelling the job.
	 * @param success Is the job cancel a success.
	 * @return an Auditor builder
	 * @throws AuditException
	 */
	public static AuditorBuilder generateCancelJobBuilder(String sourceEntity, String entityId, String entityIp, 
			String jobId, String jobName, String user, Boolean success) throws AuditException {
		
		AuditorBuilder auditorBuilder = AuditorBuilder.create();
		auditorBuilder
			.withAuditorEventType(AuditorEventType.AUDIT_CANCEL_JOB)
			.withAuditSource(sourceEntity, AuditSourceTypeEnum.APPLICATION_SERVER)
			.withApplicationSource(user, NetUtils.getLocalIp())
			.withJobTask(jobId, jobName)
			.withServerDestination(entityId, entityIp)
			.withSuccess(success);

		return auditorBuilder;

	}
	
	/**
	 * Entry point for testing purpose.
	 * 
	 * @param args
	 */
	public static void main(String[] args) throws Exception {
		try {
			
			System.out.println("START JOB  =======================");
			// Prints each generated audit message as UTF-8 XML to standard output. The final true
			// argument to toXml goes with each message and is passed the same way in every call.
			AuditorBuilder builder = generateStartJobBuilder("test.example:sched:sched", "test.example:dicomgate:dg1", "123.456.789.012",
					"Job1", "babla", "toto", true);
			System.out.println(AuditMessageBuilder.toXml(
							Auditor.createAuditMessage(builder),
							true,
							"UTF-8"
						)
					);
			
			System.out.println("STOP JOB =======================");
			builder = generateStopJobBuilder("test.example:sched:sched", "test.example:dicomgate:dg1", "123.456.789.012", "Job1", "babla", "toto", true);
			System.out.println(AuditMessageBuilder.toXml(
							Auditor.createAuditMessage(builder),
							true,
							"UTF-8"
						)
					);
			
			System.out.println("CANCEL JOB =======================");
			builder = generateCancelJobBuilder("test.example:sched:sched", "test.example:dicomgate:dg1", "123.456.789.012", "Job1", "babla", "toto", true);
			System.out.println(AuditMessageBuilder.toXml(
							Auditor.createAuditMessage(builder),
							true,
							"UTF-8"
						)
					);

			System.out.println("PAUSE TASK =======================");
			builder = generatePauseScheduledTaskBuilder("test.example:sched:sched", "test.example:dicomgate:dg1", "123.456.789.012", "task1234", "babla", "toto");
			System.out.println(AuditMessageBuilder.toXml(
							Auditor.createAuditMessage(builder),
							true,
							"UTF-8"
						)
					);

			System.out.println("DELETE TASK =======================");
			// The arguments are positional: for delete, update and create the 4th value is the
			// user, so "Job1" here and "user" below land in the user field, and "toto" lands in
			// taskName.
			builder = generateDeleteScheduledTaskBuilder("test.example:sched:sched", "test.example:dicomgate:dg1", "123.456.789.012", "Job1", "task1234", "toto");
			System.out.println(AuditMessageBuilder.toXml(
							Auditor.createAuditMessage(builder),
							true,
							"UTF-8"
						)
					);

			System.out.println("UPDATE TASK =======================");
			builder = generateUpdateScheduledTaskBuilder("test.example:sched:sched", "test.example:dicomgate:dg1", "123.456.789.012", "user", "task1234", "toto");
			System.out.println(AuditMessageBuilder.toXml(
							Auditor.createAuditMessage(builder),
							true,
							"UTF-8"
						)
					);

			System.out.println("CREATE TASK =======================");
			builder = generateCreateScheduledTaskBuilder("test.example:sched:sched", "test.example:dicomgate:dg1", "123.456.789.012", "user", "task1234", "toto");
			System.out.println(AuditMessageBuilder.toXml(
							Auditor.createAuditMessage(builder),
							true,
							"UTF-8"
						)
					);

		} catch(Exception e) {
			// Catches any failure, prints its stack trace and ends normally, so an error shows up
			// only as printed output and not in the exit status.
			e.printStackTrace();
		}
	}
}
