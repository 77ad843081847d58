; MANIFEST: the elements of the architecture under evaluation (the one with an id)

; the figures of a previous evaluation do not carry over
(defrule MANIFEST0::reset-figures
   ?a <- (MANIFEST::ARCHITECTURE (id ~nil) (benefit ?b) (lifecycle-cost ?c))
   (test (or (<> ?b 0) (<> ?c 0)))
   =>
   (modify ?a (benefit 0.0) (lifecycle-cost 0.0)))

; one constellation per orbital slot that carries payloads: bit j of the slot's payload assignment
; (most significant first) is payload j
(defrule MANIFEST1::create-constellations
   (MANIFEST::ARCHITECTURE (id ?id&~nil) (orbital-slots $?slots) (payloads $?pays) (payload-assignment $?pa)
      (payload-allocation $?pl) (isl-payloads $?isl) (network-type $?nt) (contract-modalities $?cm)
      (fractionation-strategy ?fs))
   =>
   (bind ?n (length$ ?pays))
   (bind ?i 1)
   (while (<= ?i (length$ ?slots))
      (bind ?assign (nth$ ?i ?pa))
      (if (> ?assign 0) then
         (bind ?cons-pays (create$))
         (bind ?j 1)
         (while (<= ?j ?n)
            (if (= (mod (div ?assign (integer (** 2 (- ?n ?j)))) 2) 1) then
               (bind ?cons-pays (create$ ?cons-pays (nth$ ?j ?pays))))
            (bind ?j (+ ?j 1)))
         (if (eq (nth$ ?i ?isl) 1) then (bind ?isl-pay A-ISL) else (bind ?isl-pay nil))
         (assert (MANIFEST::CONSTELLATION (id (sym-cat ?id "-cons" ?i)) (name (nth$ ?i ?slots)) (payload ?cons-pays)
            (payload-allocation (nth$ ?i ?pl)) (isl-payload ?isl-pay) (network-type (nth$ ?i ?nt))
            (contract-modality (nth$ ?i ?cm)) (fractionation-strategy ?fs))))
      (bind ?i (+ ?i 1))))

; the satellites of a constellation: digit j of its payload allocation is the satellite that carries its payload j
(defrule MANIFEST2::create-satellites
   (MANIFEST::CONSTELLATION (id ?c) (name ?slot) (payload $?pays) (payload-allocation ?alloc)
      (contract-modality ?cm) (fractionation-strategy ?fs))
   (DATABASE::ORBITAL-SLOT (id ?slot) (num-planes ?np) (num-sats-per-plane ?ns) (propellant-fraction ?pf))
   =>
   (bind ?k (length$ ?pays))
   (bind ?j 1)
   (while (<= ?j ?k)
      (bind ?s (sym-cat ?c "-sat" (digit ?alloc ?j ?k)))
      (if (or (= (digit ?alloc ?j ?k) 1) (eq ?fs all-mothers)) then (bind ?role mother) else (bind ?role daughter))
      (assert (MANIFEST::SATELLITE (id ?s) (constellation ?c) (constel-name ?slot) (num-copies (* ?np ?ns)) (role ?role)
         (contract-modality ?cm) (propellant-fraction ?pf)))
      (assert (MANIFEST::PAYLOAD (id (sym-cat ?s "-" (nth$ ?j ?pays))) (copy-from (nth$ ?j ?pays)) (satellite ?s)
         (constellation ?c) (constel-name ?slot)))
      (bind ?j (+ ?j 1))))

(defrule MANIFEST2::relay-ground-stations
   (MANIFEST::ARCHITECTURE (id ~nil) (ground-stations $?gs))
   =>
   (foreach ?g ?gs (assert (MANIFEST::GROUND-STATION (id ?g) (copy-from ?g) (purpose relay)))))

; a user ground station with antennas links users directly: digit k of its value is the number of antennas of its type k
(defrule MANIFEST2::user-ground-stations
   (MANIFEST::ARCHITECTURE (id ~nil) (user-ground-stations $?ugs) (antennas-user-ground-stations $?ants))
   (DATABASE::GROUND-STATION (id ?g&:(member$ ?g ?ugs)) (antennas $?types))
   =>
   (bind ?n (length$ ?types))
   (bind ?counts (nth$ (member$ ?g ?ugs) ?ants))
   (bind ?k 1)
   (while (<= ?k ?n)
      (bind ?num (digit ?counts ?k ?n))
      (if (> ?num 0) then
         (bind ?a (sym-cat ?g "-" (nth$ ?k ?types)))
         (if (> ?num 1) then (bind ?ma MA) else (bind ?ma SA))
         (assert (MANIFEST::GROUND-STATION (id ?g) (copy-from ?g) (purpose direct-link)))
         (assert (MANIFEST::ANTENNA (id ?a) (copy-from (nth$ ?k ?types)) (satellite ?g) (constellation Ground-Based)
            (purpose user-GS) (constel-name Ground-Based) (payloads ?a) (num-copies ?num)))
         (assert (MANIFEST::PAYLOAD (id ?a) (copy-from (nth$ ?k ?types)) (satellite ?g) (antenna ?a)
            (constellation Ground-Based) (constel-name Ground-Based) (MA-scheme ?ma) (num-beams ?num) (mass 0))))
      (bind ?k (+ ?k 1))))

(defrule MANIFEST2::users
   (DATABASE::USER (id ?u))
   =>
   (assert (MANIFEST::USER (id ?u) (copy-from ?u))))

; payloads take their attributes from the database
(defrule ATTRIBUTE-INHERITANCE::relay-payload
   ?p <- (MANIFEST::PAYLOAD (copy-from ?t) (band nil))
   (DATABASE::PAYLOAD (id ?t) (band ?b) (antenna ?at) (data-rate ?r) (MA-scheme ?ma) (num-beams ?nb) (mass ?m))
   =>
   (modify ?p (band ?b) (antenna ?at) (data-rate ?r) (MA-scheme ?ma) (num-beams ?nb) (mass ?m)))

(defrule ATTRIBUTE-INHERITANCE::user-ground-station-antenna
   ?p <- (MANIFEST::PAYLOAD (copy-from ?t) (band nil))
   (DATABASE::ANTENNA (id ?t) (band ?b) (data-rate ?r))
   =>
   (modify ?p (band ?b) (data-rate ?r)))

; each relay payload has its antenna, named in the STK scenario by its type
(defrule MANIFEST3::relay-antenna
   ?p <- (MANIFEST::PAYLOAD (id ?pid) (copy-from ?t) (satellite ?s) (constellation ?c) (constel-name ?cn) (antenna ?at))
   (DATABASE::PAYLOAD (id ?t) (antenna ?at))
   =>
   (bind ?a (sym-cat ?s "-" ?at))
   (assert (MANIFEST::ANTENNA (id ?a) (copy-from ?at) (satellite ?s) (constellation ?c) (purpose relay-user)
      (constel-name ?cn) (payloads ?pid)))
   (modify ?p (antenna ?a)))
