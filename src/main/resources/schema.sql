create table if not exists instant_messaging (
	messageId varchar(64) not null,
	tenantId bigint not null,
	userId varchar(64) not null,
	guuid varchar(64) not null,
	creationTime bigint not null,
	messageRead tinyint not null default 0,
	senderId varchar(64),
	users text,
	type varchar(32) not null,
	msgBody varchar(1024),
	originatorId varchar(64),
	index (tenantId, messageId),
	index (tenantId, guuid, userId)
);
