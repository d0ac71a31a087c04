-- Stand-in schema of another module's tables (loans and bonds, not available here): the columns
-- that the upgrade services read.
create table t_cfm_loancontractbill_ba (fid bigint, fbankrole varchar(36), ffinorginfoid bigint, fcreditlimitid bigint,
    fshareamount decimal(23, 10), floanamount decimal(23, 10));
create table t_cfm_loanbill_bond_vr (fid bigint, finvestortype varchar(36), finvestorid bigint, finvestorname varchar(255),
    fcreditlimitid bigint, finvestamount decimal(23, 10));
create table t_cfm_loancontractbill_e (fid bigint, fproductfactoryid bigint, fcreditortype varchar(36), fcreditorid bigint,
    ftextcreditor varchar(255));
create table t_cfm_loancontractbill_f (fid bigint, fissyncdraw char(1));
create table t_cfm_productfactory (fid bigint, fisloancommit char(1));
create table t_cfm_loanbill_e (fid bigint, fcreditortype varchar(36), fcreditorid bigint, ftextcreditor varchar(255));
