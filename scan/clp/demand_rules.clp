; DEMAND: each user's demand becomes the contacts the scheduler must place
(defrule DEMAND::required-contacts
   (MANIFEST::USER (copy-from ?u))
   (DATABASE::DEMAND (user ?u) (service ?s) (band ?b) (data-rate ?r) (duration ?d) (min-time-between-contacts ?t)
      (priority ?p) (nContacts ?n))
   =>
   (assert (SCHEDULER::REQ-CONTACT (user ?u) (service ?s) (band ?b) (nominal-data-rate ?r) (contact-data-rate ?r)
      (duration ?d) (min-time-between-contacts ?t) (priority ?p) (nContacts ?n))))
