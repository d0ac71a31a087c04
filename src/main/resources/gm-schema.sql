create table t_gm_guaranteeapply (fid bigint, fguaranteetype varchar(36), fguaranteeorgid bigint, fguaranteeorgtext varchar(255),
    freguaranteetype varchar(36), fguaranteedorgid bigint, fguaranteedorgtext varchar(255), famount decimal(23, 10));
create table t_gm_guarcontract (fid bigint, fguaranteetype varchar(36), fguaranteeorgid bigint, fguaranteeorgtext varchar(255),
    freguaranteetype varchar(36), fguaranteedorgid bigint, fguaranteedorgtext varchar(255), famount decimal(23, 10));
create table t_gm_guarantee_entry (fid bigint, fentryid bigint, fseq int, fguaranteetype varchar(36), fguaranteeorgid bigint,
    fguaranteeorgtext varchar(255), fgratio decimal(23, 10), fgamount decimal(23, 10));
create table t_gm_guaranteed_entry (fid bigint, fentryid bigint, fseq int, freguaranteetype varchar(36), fguaranteedorgid bigint,
    fguaranteedorgtext varchar(255), fgratio decimal(23, 10), fgamount decimal(23, 10));
create table t_gm_guaranteeuse (fid bigint, fgsrcbilltype varchar(50), fgsrcbillid bigint, fguaranteecontractid bigint,
    fbillstatus char(1), fgamount decimal(23, 10), fgratio decimal(23, 10), fgdebtbalance decimal(23, 10), fgdebtamount decimal(23, 10),
    fgdebtcurrency bigint, fgcparty varchar(255), fgexchrate decimal(23, 10), fgsrcbillno varchar(50), fgsrcbillbizamount decimal(23, 10),
    fgdebtorg bigint, fgdebtorgtext varchar(255), fgcreditortype varchar(36), fgcreditorid bigint, fgcreditortext varchar(255));
create table t_gm_debtregister (fid bigint, freguaranteetype varchar(36), fguaranteedorg bigint, fguaranteedorgtext varchar(255));
create table t_gm_letterofguaapply (fid bigint, fbeneficiarytype varchar(36), fbeneficiaryid bigint, ftextbeneficiary varchar(255));
create table t_gm_letterofguarantee (fid bigint, fbeneficiarytype varchar(36), fbeneficiaryid bigint, ftextbeneficiary varchar(255));
create table t_gm_beneficiary_entry (fid bigint, fentryid bigint, fseq int, fbeneficiarytype varchar(36), fbeneficiary bigint,
    ftextbeneficiary varchar(255));
create table t_gm_guaranteequota (fid bigint, freguaranteetype varchar(36), fguaranteedorgid bigint, fguaranteedorgtext varchar(255),
    ftotalamount decimal(23, 10));
create table t_gm_reguaquota_entry (fid bigint, fentryid bigint, fseq int, freguaranteetype varchar(36), fguaranteedorgid bigint,
    fguaranteedorgtext varchar(255), flimitamount decimal(23, 10));
