-- Stand-in for the host platform (kd.bos): the tables that the project's raw SQL names (DB stand-in, H2
-- in MySQL mode), with only the columns those statements use.

-- upgrade: ApAccrualAgingUpgradePlugin
CREATE TABLE t_ap_accrualaging (fid BIGINT PRIMARY KEY, fgroupbasis VARCHAR(50) DEFAULT ' ');
CREATE TABLE t_ap_accrualagingentry (fid BIGINT NOT NULL, fentryid BIGINT PRIMARY KEY, fseq INT DEFAULT 0,
    fisdaymore CHAR(1) DEFAULT '0', fstartday INT, fendday INT, fendyear INT, fsectionlang VARCHAR(100) DEFAULT ' ');

-- upgrade: ApInvoiceMatchFieldUpgradeHandle
CREATE TABLE t_ap_invoice (fid BIGINT PRIMARY KEY, fissuedate DATE, fmatchstatus VARCHAR(10) DEFAULT ' ', ftaxbase DECIMAL(23, 10) DEFAULT 0);
CREATE TABLE t_ap_invoice_e (fid BIGINT PRIMARY KEY, fismatched VARCHAR(10) DEFAULT ' ');
CREATE TABLE t_ap_invoiceentry (fid BIGINT NOT NULL, fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT DEFAULT 0,
    fmeasureunitid BIGINT DEFAULT 0, fquantity DECIMAL(23, 10) DEFAULT 0, funmatchqty DECIMAL(23, 10) DEFAULT 0,
    famountbase DECIMAL(23, 10) DEFAULT 0, fpricetaxtotalbase DECIMAL(23, 10) DEFAULT 0, fbaseunit BIGINT DEFAULT 0,
    fbaseunitqty DECIMAL(23, 10) DEFAULT 0, funmatchbaseqty DECIMAL(23, 10) DEFAULT 0, ftaxlocalamt DECIMAL(23, 10) DEFAULT 0);
CREATE TABLE t_bd_material (fid BIGINT PRIMARY KEY, fbaseunit BIGINT DEFAULT 0);
CREATE TABLE t_bd_measureunit (fid BIGINT PRIMARY KEY, fprecisiontype INT DEFAULT 0, fprecision INT DEFAULT 0);

-- InvoiceHelper.deleteRelation: the bill tracker (with its row columns, which the push links use and a data file's
-- "db" rows may give) and, per target entity (ap_finapbill, ap_payapply), the link
-- set tables named by its metadata (linkset.tracker, linkset.items, by default t_<entity>_tc and t_<entity>_lk)
CREATE TABLE t_botp_billtracker (fsentity VARCHAR(100), fsbillid BIGINT, fsentryid BIGINT, ftentity VARCHAR(100),
    ftbillid BIGINT, ftentryid BIGINT);
CREATE TABLE t_ap_finapbill_tc (fsbillid BIGINT, ftbillid BIGINT);
CREATE TABLE t_ap_finapbill_lk (fid BIGINT, fsbillid BIGINT);
CREATE TABLE t_ap_payapply_tc (fsbillid BIGINT, ftbillid BIGINT);
CREATE TABLE t_ap_payapply_lk (fid BIGINT, fsbillid BIGINT);
