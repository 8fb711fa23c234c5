Server Version 1.0
lrwxrwxrwx 1 root root 24 Dec 17 12:00 dicom -> /opt/component/dicom-1.0/
lrwxrwxrwx 1 root root 22 Dec 17 12:00 hl7 -> /opt/component/hl7-1.0/
lrwxrwxrwx 1 root root 24 Dec 17 12:00 taskd -> /opt/component/taskd-1.0/
