-- 数据库 jsads：四个平台的广告表和按小时的加载、下载统计表
create database if not exists jsads default character set utf8mb4;
use jsads;

create table jsads_ios (
	ads_id int not null primary key,
	ads_status int not null default 0
);

create table jsads_android (
	ads_id int not null primary key,
	ads_status int not null default 0
);

create table jsads_android_wx (
	ads_id int not null primary key,
	ads_status int not null default 0
);

create table jsads_ios_wx (
	ads_id int not null primary key,
	ads_status int not null default 0
);

create table jsads_pv (
	pv_date date not null,
	ads_id int not null,
	ads_type int not null,
	pv_count int not null default 0,
	pv_hour1 int not null default 0,
	pv_hour2 int not null default 0,
	pv_hour3 int not null default 0,
	pv_hour4 int not null default 0,
	pv_hour5 int not null default 0,
	pv_hour6 int not null default 0,
	pv_hour7 int not null default 0,
	pv_hour8 int not null default 0,
	pv_hour9 int not null default 0,
	pv_hour10 int not null default 0,
	pv_hour11 int not null default 0,
	pv_hour12 int not null default 0,
	pv_hour13 int not null default 0,
	pv_hour14 int not null default 0,
	pv_hour15 int not null default 0,
	pv_hour16 int not null default 0,
	pv_hour17 int not null default 0,
	pv_hour18 int not null default 0,
	pv_hour19 int not null default 0,
	pv_hour20 int not null default 0,
	pv_hour21 int not null default 0,
	pv_hour22 int not null default 0,
	pv_hour23 int not null default 0,
	pv_hour24 int not null default 0,
	primary key (pv_date, ads_id, ads_type)
);

create table jsads_button_pv (
	bpv_date date not null,
	ads_id int not null,
	ads_type int not null,
	bpv_count int not null default 0,
	bpv_hour1 int not null default 0,
	bpv_hour2 int not null default 0,
	bpv_hour3 int not null default 0,
	bpv_hour4 int not null default 0,
	bpv_hour5 int not null default 0,
	bpv_hour6 int not null default 0,
	bpv_hour7 int not null default 0,
	bpv_hour8 int not null default 0,
	bpv_hour9 int not null default 0,
	bpv_hour10 int not null default 0,
	bpv_hour11 int not null default 0,
	bpv_hour12 int not null default 0,
	bpv_hour13 int not null default 0,
	bpv_hour14 int not null default 0,
	bpv_hour15 int not null default 0,
	bpv_hour16 int not null default 0,
	bpv_hour17 int not null default 0,
	bpv_hour18 int not null default 0,
	bpv_hour19 int not null default 0,
	bpv_hour20 int not null default 0,
	bpv_hour21 int not null default 0,
	bpv_hour22 int not null default 0,
	bpv_hour23 int not null default 0,
	bpv_hour24 int not null default 0,
	primary key (bpv_date, ads_id, ads_type)
);
