-- The tables and columns the modules use, created on first connection when missing.
-- Text compares ignoring case; *_link keys left out of an insert take the next link number.
SET IGNORECASE TRUE;
CREATE SEQUENCE link_seq;

CREATE TABLE rm_organisation (
  rm_organisation_link VARCHAR(20) DEFAULT NEXT VALUE FOR link_seq PRIMARY KEY,
  company_no VARCHAR(20), org_id VARCHAR(50), org_name VARCHAR(100), org_rating VARCHAR(20)
);
CREATE TABLE co_contact_master (
  co_contact_master_link VARCHAR(20) DEFAULT NEXT VALUE FOR link_seq PRIMARY KEY,
  company_no VARCHAR(20), contact_type VARCHAR(20), owner_long_link VARCHAR(20), owner_string_link VARCHAR(50),
  priority VARCHAR(1), work_mobile VARCHAR(50), work_phone VARCHAR(50), work_fax VARCHAR(50),
  work_email VARCHAR(100), home_email VARCHAR(100), mobile_phone VARCHAR(50), home_phone VARCHAR(50),
  home_fax VARCHAR(50), job_title VARCHAR(100), department VARCHAR(100), manager VARCHAR(20),
  assistant VARCHAR(100), children VARCHAR(100), spouse VARCHAR(100), anniv_date VARCHAR(20),
  birth_date VARCHAR(20), comments VARCHAR(1000), notify_by VARCHAR(20), contact_id VARCHAR(50),
  first_name VARCHAR(50), last_name VARCHAR(50), middle_name VARCHAR(50), display_name VARCHAR(100),
  salutation VARCHAR(20), name_suffix VARCHAR(20), picture VARCHAR(255), fsa_pseudo_delete VARCHAR(1)
);
CREATE TABLE co_address_master (
  co_address_master_link VARCHAR(20) DEFAULT NEXT VALUE FOR link_seq PRIMARY KEY,
  address_cat VARCHAR(20), address_type VARCHAR(20), description VARCHAR(255), country VARCHAR(50),
  primary_subdivision VARCHAR(100), secondary_subdivision VARCHAR(100), city VARCHAR(100),
  street_address VARCHAR(255), area_code VARCHAR(20), post_code VARCHAR(20), telephone1 VARCHAR(50),
  telephone2 VARCHAR(50), fax1 VARCHAR(50), fax2 VARCHAR(50), url VARCHAR(255), priority VARCHAR(1),
  owner_string_link VARCHAR(50)
);
CREATE TABLE rp_address_type (address_cat_link VARCHAR(20) PRIMARY KEY, address_cat_desc VARCHAR(100));
CREATE TABLE rp_owner_type (owner_code VARCHAR(20) PRIMARY KEY, owner_name VARCHAR(100));
CREATE TABLE rp_notify_method (notify_method VARCHAR(20) PRIMARY KEY, description VARCHAR(100));
CREATE TABLE co_country_master (country_code VARCHAR(20) PRIMARY KEY, country_name VARCHAR(100));
CREATE TABLE co_city (
  co_city_link VARCHAR(20) DEFAULT NEXT VALUE FOR link_seq PRIMARY KEY,
  city_code VARCHAR(20), description VARCHAR(100), hasc VARCHAR(20)
);
CREATE TABLE co_subdivision_master (hasc VARCHAR(20) PRIMARY KEY, subdivision_name VARCHAR(100));
CREATE TABLE co_company (
  company_no VARCHAR(20) PRIMARY KEY, name VARCHAR(100), short_name VARCHAR(50), dflt_language VARCHAR(20),
  industry_type VARCHAR(20), base_currency VARCHAR(20), disclaimer VARCHAR(1000), logo VARCHAR(255)
);
CREATE TABLE co_employee (
  co_employee_link VARCHAR(20) DEFAULT NEXT VALUE FOR link_seq PRIMARY KEY,
  display_name VARCHAR(100), employee_status VARCHAR(20)
);
CREATE TABLE co_customer_master (
  co_customer_master_link VARCHAR(20) DEFAULT NEXT VALUE FOR link_seq PRIMARY KEY,
  customer_no VARCHAR(20), customer_name VARCHAR(100)
);
CREATE TABLE co_supplier_master (
  co_supplier_master_link VARCHAR(20) DEFAULT NEXT VALUE FOR link_seq PRIMARY KEY,
  supplier_no VARCHAR(20), supplier_name VARCHAR(100)
);
CREATE TABLE sys_user_master (
  user_code VARCHAR(20) PRIMARY KEY, company_no VARCHAR(20), fullname VARCHAR(100), user_type VARCHAR(1),
  user_link VARCHAR(20), password VARCHAR(200), notes VARCHAR(1000), administrator VARCHAR(1),
  system VARCHAR(1), language VARCHAR(20), appearance VARCHAR(50), initial_menu VARCHAR(50),
  fsa_pseudo_delete VARCHAR(1)
);
CREATE TABLE sys_user_group (
  group_code VARCHAR(20), company_no VARCHAR(20), name VARCHAR(100), description VARCHAR(255),
  administrator VARCHAR(1), system VARCHAR(1), email_address VARCHAR(100), PRIMARY KEY (company_no, group_code)
);
CREATE TABLE sys_group_map (group_code VARCHAR(20), user_code VARCHAR(20), PRIMARY KEY (group_code, user_code));
CREATE TABLE sys_roles (
  role_code VARCHAR(20) PRIMARY KEY, name VARCHAR(100), description VARCHAR(255), field_security VARCHAR(1)
);
CREATE TABLE sys_group_roles (group_code VARCHAR(20), role_code VARCHAR(20), PRIMARY KEY (group_code, role_code));
CREATE TABLE sys_user_roles (user_code VARCHAR(20), role_code VARCHAR(20), PRIMARY KEY (user_code, role_code));
CREATE TABLE sys_role_menus (role_code VARCHAR(20), menu_code VARCHAR(50), PRIMARY KEY (role_code, menu_code));
CREATE TABLE sm_bs_role (
  sys_roles_link VARCHAR(20), sk_ex_business_service_link VARCHAR(20),
  PRIMARY KEY (sys_roles_link, sk_ex_business_service_link)
);
