-- Seed data: users with open sessions (sign-in is not part of this program), studies with their
-- objects, and one study with a report (its report file is under the server home's data/dicom).
INSERT INTO Access (ID, USERNAME, AGROUP, RIGHTS) VALUES
  ('support', 'Support^Sam', 'Administrator', '@AREOT'),
  ('radiologist', 'Welby^Marcus^^Dr', 'Radiologist', 'RTEO'),
  ('radiologist2', 'House^Gregory^^Dr', 'Radiologist', 'RTEO');

INSERT INTO Dcsession (SID, USERID) VALUES
  ('s-support', 'support'),
  ('s-rad', 'radiologist'),
  ('s-rad2', 'radiologist2');

INSERT INTO Dcstudy (STYIUID, THEDATE, THETIME, MODALITY, PNAME, PID, PSEX, PBDATE, ACCNO, REFPHNAME, STYDESCR, THERAD, PSTYIUID, MAINST, NUMOFIMG, MINSOPIUID, CHANGED) VALUES
  ('1.2.3.100', '20261201', '093000', 'CT', 'Doe^Jane^^Ms', 'P100', 'F', '19700101', 'A100', 'Kildare^James', 'CT head', 'radiologist', NULL, 0, 2, '1.2.3.100.1', 'unchanged'),
  ('1.2.3.200', '20261202', '101500', 'MR', 'Roe^Richard', 'P200', 'M', '19650505', 'A200', 'Kildare^James', 'MR knee', 'radiologist', NULL, 50, 1, '1.2.3.200.1', 'new'),
  ('1.2.3.300', '20261210', '080000', 'CT', 'Poe^Edgar^A', 'P300', 'M', '19800119', 'A300', 'Kildare^James', 'CT chest order', NULL, '1.2.3.100', -80, 0, NULL, 'unchanged');

INSERT INTO Dcobject (SOPIUID, STYIUID, FNAME, IROWS, ICOLUMNS, NOOFFRAMES) VALUES
  ('1.2.3.100.1', '1.2.3.100', 'img1.dcm', 512, 512, 1),
  ('1.2.3.100.2', '1.2.3.100', 'img2.dcm', 512, 512, 1),
  ('1.2.3.200.1', '1.2.3.200', 'img1.dcm', 256, 256, 1);

INSERT INTO Dcreport (SOPIUID, STYIUID, INTID, ISTATUS) VALUES
  ('1.2.3.200.9', '1.2.3.200', 0, 'RECORDED');
